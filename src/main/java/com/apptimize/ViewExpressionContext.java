/*
 * Wraps a view, the property registry and an override map owned by the caller. Resolution clears
 * that map and fills it by property name, with each name turned into the view's binding through
 * the registry.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * What snapshot resolution may do to the view being resolved: set the values its
 * properties are to be given (the tracker's overrides).
 */
public class ViewExpressionContext {
    private static final String TAG = ViewExpressionContext.class.getSimpleName();

    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    public ViewExpressionContext(PropertyRegistry registry, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    void clearOverrides() {
        overrides.clear();
    }

    void setOverride(String property, Object value) {
        ViewBinding<?, ?, ?> binding = registry.findBinding(view, property);
        if (binding == null) {
            SdkLog.warning(TAG, "No property " + property + " on " + view.getClass().getName());
            return;
        }
        // A property set twice keeps its last value, since the binding is the map key; unknown
        // properties were logged and dropped above.
        overrides.put(binding, value);
    }
}
