/*
 * Tracks one Android View inside a tree of trackers and keeps a resolved snapshot, child trackers,
 * property overrides and a JSON description for it. Each snapshot is found by resolving this
 * view's class-and-index descriptor against the parent tracker's snapshot. A changed snapshot is
 * passed down to the children, its record ids go to the config setter, and an observer task is
 * posted on the view. Overrides are a map from binding to value, kept on the view by posting tasks
 * through the runner. The constructor leaves the children empty and the snapshot empty, so track()
 * must run before the tracker reflects the view.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracker node for a single view, usable as a child of another tracker and as a parent of its own
 * tracked children.
 */
public class ViewTracker implements ChildTracker
{
    private final ElementFactory factory;
    private final ActivityTaskRunner runner;
    private final ConfigSetter configSetter;
    final PropertyRegistry registry;
    /**
     * The view is held weakly, so the tracker never keeps it alive; every method that reads it
     * returns early or empty once it has been cleared.
     */
    private final WeakReference<View> viewRef;
    private ParentTracker parent;
    private Integer indexInParent;

    /**
     * Once set it is never cleared here: moveTo then keeps the old parent and index, and
     * refreshTracked is skipped unless forced.
     */
    private boolean frozen = false;

    private Integer snapshotId = null;

    ViewSnapshot snapshot;

    private List<BaseRecord> bindings = new ArrayList<>();

    private List<ChildTracker> children;

    /**
     * Desired value per binding, read by the expression context, the JSON output and the re-apply
     * loop; scheduleOverride acts only on keys present here.
     */
    Map<ViewBinding<?, ?, ?>, Object> overrides;

    boolean applyingOverrides = false;
    /**
     * Keys whose change handler is running, so a re-entrant call for the same key is dropped.
     */
    private Set<ViewBinding<?,?,?>> pendingKeys = new HashSet<>();

    static final String TAG = ViewTracker.class.getSimpleName();

    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode("")
    };

    // Strings are stored masked with a rolling five-value XOR mask
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public ViewTracker(View view, ParentTracker parent, Integer indexInParent, ElementFactory factory)
    {
        viewRef = new WeakReference<>(view);
        this.parent = parent;
        this.indexInParent = indexInParent;
        overrides = new HashMap<>();

        this.factory = factory;
        registry = factory.getPropertyRegistry();
        runner = factory.getTaskRunner();
        configSetter = factory.getConfigSetter();

        children = new ArrayList<>();
        // Starting empty makes the first applySnapshot a no-op when the computed snapshot is also
        // empty.
        snapshot = ViewSnapshot.empty();
    }

    @Override
    public void track()
    {
        // The snapshot is set before children are collected; the new child trackers start with
        // empty snapshots until they are tracked or updated themselves.
        updateSnapshot();
        children = collectChildren();
    }

    @Override
    public void moveTo(ParentTracker parent, Integer indexInParent)
    {
        if (!frozen) {
            this.parent = parent;
            this.indexInParent = indexInParent;
        }
        updateSnapshot();
    }

    @Override
    public void freeze()
    {
        frozen = true;
    }

    private ViewSnapshot computeSnapshot()
    {
        final View view = viewRef.get();
        if (view == null) {
            return ViewSnapshot.empty();
        }
        final Attribute descriptor = createDescriptor(view);
        final ViewExpressionContext expressionContext = new ViewExpressionContext(registry, view, overrides);
        // The parent must be set, since its snapshot is read without a null check.
        return parent.getSnapshot().resolve(descriptor, expressionContext);
    }

    @Override
    public void updateSnapshot()
    {
        applySnapshot(computeSnapshot());
    }

    private void applySnapshot(ViewSnapshot next)
    {
        // Skipping when both snapshots are empty avoids propagating to children, pushing ids and
        // posting an observer for nothing.
        if (snapshot.isEmpty() && next.isEmpty()) {
            return;
        }
        DebugLog.logValueWithStack(STRINGS[0]
            + indexInParent + STRINGS[2]
            + snapshot.getRecords().size(), viewRef.get());
        snapshot = next;

        // Children run after the field is assigned because each child resolves against this
        // tracker's getSnapshot(), which must already return the new value.
        for (ChildTracker child : children) {
            child.updateSnapshot();
        }

        for (JsonRecordHolder record : snapshot.getRecords()) {
            DebugLog.logKeyValue(STRINGS[1], record);
            // Each record's target id is sent to the config setter, once per record, duplicates
            // included.
            configSetter.setId(record.getTargetId());
        }
        // Bindings are replaced wholesale, so begin and finish act only on the latest snapshot's
        // bindings.
        bindings = snapshot.getBindings();

        observeView();

        snapshotId = next.getId();
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        return buildJson();
    }

    protected List<ChildTracker> collectChildren()
    {
        List<ChildTracker> result = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return result;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                // The index passed is the position among all children, untracked ones included, so
                // a descriptor's index matches getChildAt.
                if (factory.isTracked(child)) {
                    final ViewTracker tracker = factory.createTracker(child, this, i);
                    result.add(tracker);
                }
            }
        }
        return result;
    }

    @Override
    public void reset()
    {
        final List<ChildTracker> currentChildren = children;
        // New trackers are built before the old list is dropped, so the old ones can still be
        // refreshed against the new tree.
        final List<ChildTracker> nextChildren = collectChildren();
        children = nextChildren;
        final HashSet<ParentTracker> nextChildSet = new HashSet<>();
        // Gathers every descendant of the new tree; an old tracker absent from this set re-applies
        // its overrides in refreshTracked.
        collectTrackers(nextChildSet);

        for (ChildTracker child : currentChildren) {
            child.refreshTracked(false, nextChildSet);
        }
    }

    @Override
    public void collectTrackers(Set<ParentTracker> set)
    {
        // Walks depth first, adding each child before its own descendants.
        for (ChildTracker child : children) {
            set.add(child);
            child.collectTrackers(set);
        }
    }

    private JSONObject buildJson() throws JSONException
    {
        runner.assertAttached();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject result = describeView(view);
        JSONArray subviews = new JSONArray();
        JSONArray properties = registry.collectProperties(view);
        // Rewrites the property objects in place, so the array placed in the result already
        // carries the effective values.
        applyOverrides(view, properties);
        if (properties.length() == 0) {
            SdkLog.verboseForced(TAG, STRINGS[7] + view.getClass().getName());
        }

        for (ChildTracker child : children) {
            subviews.put(child.toJson());
        }

        result.put(STRINGS[6], subviews);
        result.put(STRINGS[8], properties);
        return result;
    }

    private void applyOverrides(View view, JSONArray properties) throws JSONException
    {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject object = properties.getJSONObject(i);
            final ViewBinding binding = registry.findBinding(view, object.getString(STRINGS[10]));
            Object value;
            // containsKey is used rather than a null check, so an override stored as null still
            // replaces the property's value.
            if (overrides.containsKey(binding)) {
                value = overrides.get(binding);
            }
            else {
                value = object.get(STRINGS[11]);
            }

            object.put(STRINGS[9], value);
        }
    }

    @Override
    public ViewSnapshot getSnapshot()
    {
        return snapshot;
    }

    @Override
    public List<Attribute> getDescriptors()
    {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        List<Attribute> result = parent.getDescriptors();
        result.add(createDescriptor(view));
        return result;
    }

    protected Attribute createDescriptor(View view)
    {
        return AttributeFactory.forClass(view.getClass(), STRINGS[15], indexInParent);
    }

    private JSONObject describeView(View target) throws JSONException
    {
        // The offset is added to the left and top below, turning the view's own coordinates into
        // offset-adjusted ones.
        Point offset = ViewGeometry.getOffset(target);

        JSONObject result = new JSONObject();
        if (SdkFlags.describeViewText) {
            // The text form is quoted as a JSON string before being stored.
            result.put(STRINGS[21], JSONObject.quote(target.toString()));
        }
        result.put(STRINGS[16], target.getLeft() + offset.x);
        result.put(STRINGS[18], target.getClass().getName());
        result.put(STRINGS[17], Attribute.serialize(getDescriptors()));
        result.put(STRINGS[20], describeActions(target));
        result.put(STRINGS[26], describeState(target));
        result.put(STRINGS[23], target.getWidth());
        result.put(STRINGS[22], target.getTop() + offset.y);
        result.put(STRINGS[25], target.getHeight());
        result.put(STRINGS[19], ViewGeometry.isShown(target));

        if (target instanceof ViewGroup) {
            result.put(STRINGS[24], ViewGroupUtils.canClipChildren((ViewGroup) target));
        }

        return result;
    }

    private JSONObject describeState(View target)
    {
        return new ViewStateObject(this, target);
    }

    protected JSONArray describeActions(View target)
    {
        JSONArray result = new JSONArray();
        // Only clickability is reported; a non-clickable view gets an empty array.
        if (target.isClickable()) {
            result.put(STRINGS[12]);
        }
        return result;
    }

    @Override
    public void refreshTracked(boolean forceRefresh, Set<ParentTracker> nextSet)
    {
        // A frozen tracker and its whole subtree are skipped unless the caller forces the refresh;
        // children are always called unforced.
        if (frozen && !forceRefresh) {
            return;
        }

        // A tracker still in the new tree keeps its state; only trackers missing from it re-apply
        // overrides.
        if (!nextSet.contains(this)) {
            applyAllOverrides();
        }

        for (ParentTracker child : children) {
            child.refreshTracked(false, nextSet);
        }
    }

    void applyAllOverrides()
    {
        // An empty set excludes no key, so every override is checked.
        applyChangedOverrides(Collections.<ViewBinding>emptySet());
    }

    void applyChangedOverrides(Collection<ViewBinding> changedKeys)
    {
        runner.checkThread();

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Saving the previous value lets calls nest; the finally block restores it even on the
        // early return for an empty map.
        final boolean previous = applyingOverrides;
        applyingOverrides = true;
        try {
            if (overrides.isEmpty()) {
                return;
            }

            for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : overrides.entrySet()) {
                final ViewBinding binding = entry.getKey();

                // keys that were just changed are left as they are
                if (changedKeys.contains(binding)) {
                    continue;
                }

                // Defaults to true so a binding whose read fails still gets its override applied.
                boolean modified = true;
                try {
                    // For example, if the view already reads back the override value, modified is
                    // false and no task is posted.
                    modified = !JsonUtils.unwrappedEquals(binding.read(view), entry.getValue());
                } catch (PropertyException e) {
                    SdkLog.warning(TAG, STRINGS[14] + binding.getName(), e);
                } catch (JSONException e) {
                    SdkLog.warning(TAG, STRINGS[13] + binding.getName(), e);
                }

                if (modified) {
                    // Applying is deferred to a task posted on the view instead of writing the
                    // property inside this loop.
                    runner.post(view, new ApplyOverrideTask(this, binding, view, entry.getValue()));
                }
            }
        }
        finally{
            applyingOverrides = previous;
        }
    }

    private void scheduleOverride(ViewBinding key)
    {
        // Overrides may only be scheduled on the main thread; any other thread gets an
        // IllegalStateException.
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(STRINGS[5]);
        }

        if (!overrides.containsKey(key)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Runs through runTask rather than post, unlike the apply tasks above.
        runner.runTask(new OverrideChangeTask(this, key, view));
    }

    private void observeView()
    {
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        // postSafely is used for the observer, which is posted after each applied snapshot.
        runner.postSafely(view, new ViewObserverTask(this, view));
    }

    @Override
    public void invokeHandler(ViewBinding key, Method method)
    {
        // Handler calls are ignored while overrides are being applied, so writes made by the
        // override logic do not trigger themselves.
        if (applyingOverrides) {
            return;
        }
        if (pendingKeys.contains(key)) {
            return;
        }

        try {
            // The key is marked before scheduling and unmarked in finally, so an exception cannot
            // leave it blocked.
            pendingKeys.add(key);

            if (SdkFlags.traceBindingCalls) {
                BindingCallTracer.trace(key, method);
            }

            scheduleOverride(key);
            // The snapshot is recomputed after the override task runs, because resolution depends
            // on the current view and overrides.
            updateSnapshot();
        }
        finally {
            pendingKeys.remove(key);
        }
    }

    protected WeakReference<View> getViewRef()
    {
        return viewRef;
    }

    @Override
    public void finish()
    {
        for (BaseRecord binding : bindings) {
            // Only bindings of one kind are handled here; begin handles a different kind with the
            // same setId call.
            if (binding.getKind().equals(STRINGS[4])) {
                configSetter.setId(binding.getTargetId());
            }
        }
    }

    @Override
    public void begin()
    {
        for (BaseRecord binding : bindings) {
            if (binding.getKind().equals(STRINGS[3])) {
                configSetter.setId(binding.getTargetId());
            }
        }
    }

}
