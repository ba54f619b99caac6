/*
 * Keeps view property bindings indexed by the target view class's full name and then by property
 * name, so re-registering the same pair replaces the earlier binding. Lookups walk a view's class
 * hierarchy. registerAndHook also finds the binding's target method. Once setListener has supplied
 * an ElementFactory, it registers a HookManager hook for that method. collectProperties reads
 * every binding that applies to a view into a JSON array.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRegistry {
    private final Map<String, Map<String, ViewBinding<?, ?, ?>>> registry = new HashMap<String, Map<String, ViewBinding<?, ?, ?>>>();
    /**
     * Factory passed into each HookCallback; while it is null, hookMethod logs an error and
     * neither hooks nor records the method.
     */
    private ElementFactory listener;

    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    public static final String TAG = PropertyRegistry.class.getSimpleName();

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Checks bindings whose converter values are Drawables or ImageLike; a name that BitmapLoader
     * does not accept only causes an error log, and the binding is still registered.
     */
    private static void checkDrawableKey(ViewBinding<?, ?, ?> binding) {
        final Class valueClass = binding.getConverter().getValueClass();
        if (Drawable.class.isAssignableFrom(valueClass) || ImageLike.class.isAssignableFrom(valueClass)) {
            if (!BitmapLoader.isImageProperty(binding.getName())) {
                SdkLog.error(TAG, messages[2] + binding.getName() + messages[3]);
            }
        }
    }

    public ViewBinding register(ViewBinding<?, ?, ?> binding) {
        boolean debug = JsonValueType.enabled;
        String matchClass = binding.getTarget().getViewClass().getName();

        checkDrawableKey(binding);

        if (!registry.containsKey(matchClass)) {
            registry.put(matchClass, new HashMap<String, ViewBinding<?, ?, ?>>());
        }
        registry.get(matchClass).put(binding.getName(), binding);

        // When SdkTask.flag is set, each registration flips the shared JsonValueType.enabled
        // switch that hookMethod and collectProperties also read.
        if (SdkTask.flag) {
            JsonValueType.enabled = !debug;
        }

        return binding;
    }

    private void hookMethod(ViewBinding<?, ?, ?> binding, Method method) {
        if (method != null) {
            if (listener != null) {
                HookManager.registerHookIfStarted(method, new HookCallback(listener, binding, method));
                binding.addMethod(method);
                // After a hook the method returns unless JsonValueType.enabled is set, in which
                // case the error below is logged too.
                if (!JsonValueType.enabled) {
                    return;
                }
            }
            SdkLog.error(TAG, messages[1]);
        } else {
            SdkLog.debugLocal(TAG, messages[0] + binding);
        }
    }

    public <S,T,V> ViewBinding<S,T,V> registerAndHook(ViewBinding<S,T,V> binding) {
        register(binding);
        // register runs before the lookup, so a binding whose method cannot be found stays
        // registered and is still returned, with a warning logged.
        try {
            hookMethod(binding, binding.getTarget().findMethod());
        } catch (NoSuchMethodException e) {
            SdkLog.warning(TAG, messages[7] + binding.getName(), e);
        }
        return binding;
    }

    public void attachMethod(ViewBinding<?, ?, ?> binding, Method method) {
        hookMethod(binding, method);
    }

    public ViewBinding<?,?,?> findBinding(Object view, String propertyName) {
        Class<?> clazz = view.getClass();
        return findBindingInHierarchy(clazz, propertyName);
    }

    /**
     * Tries the class's own bindings first, then recurses up the superclasses until a null
     * superclass ends the search. For example, a TextView subclass with no entry of its own gets
     * the binding registered under TextView. A subclass entry with the same name shadows the
     * superclass one.
     */
    private ViewBinding<?,?,?> findBindingInHierarchy(Class<?> clazz, String propertyName) {
        if (clazz == null)
            return null;

        Map<String, ViewBinding<?, ?, ?>> typeBindings = registry.get(clazz.getName());

        if (typeBindings != null && typeBindings.containsKey(propertyName)) {
            return typeBindings.get(propertyName);
        }
        return findBindingInHierarchy(clazz.getSuperclass(), propertyName);
    }

    public JSONArray collectProperties(View v) {
        boolean debug = JsonValueType.enabled;
        Class<?> clazz = v.getClass();
        JSONArray ret = new JSONArray();
        // Unlike findBinding, this gathers from every level of the hierarchy, so a name registered
        // on a class and its superclass yields two entries, subclass first; with debug set, only
        // the first class and one binding are visited.
        do {
            Map<String, ViewBinding<?, ?, ?>> typeBindings = registry.get(clazz.getName());
            if (typeBindings != null || debug) {
                for (ViewBinding<?, ?, ?> binding : typeBindings.values()) {
                    try {
                        JSONObject propertyJson = binding.readJson(v);
                        if (propertyJson == null) {
                            SdkLog.info(TAG, String.format(messages[4], binding.getName(), v));
                            if (debug) {
                                ret.put(propertyJson);
                            }
                        } else {
                            ret.put(propertyJson);
                        }
                    } catch (JSONException e) {
                        SdkLog.error(TAG, String.format(messages[6], binding.getName(), v), e);
                    } catch (PropertyException e) {
                        // SilentFailure errors are skipped without logging unless SdkFlags.enabled
                        // or debug is set; other PropertyException failures are logged at debug
                        // level and the property is left out.
                        if ((e instanceof SilentFailure && !SdkFlags.enabled) && !debug) {
                            continue; // We don't track these exceptions.
                        }

                        SdkLog.debug(TAG, String.format(messages[5], binding.getName(), v), e);
                    }
                    if (debug) break;
                }
            }
            clazz = clazz.getSuperclass();
        } while (!debug && clazz != null);

        return ret;
    }

    public void setListener(ElementFactory l) {
        listener = l;
    }
}
