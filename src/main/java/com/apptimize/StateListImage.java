/*
 * Models a StateListDrawable as an ordered list of state set and image pairs, which serialises to
 * JSON and rebuilds a drawable. The reading constructor fills the caller's list through reflection
 * and wraps each state's drawable with DrawableWrappers.wrap. toJson and toDrawable walk that list
 * in order, and a DrawableState, when present, is applied to the rebuilt drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One image per set of view states. */
public class StateListImage extends ImageLike {
    static final String TYPE = "stateList";
    static final String KEY_STATES = "states";
    static final String KEY_STATE_SET = "stateSet";
    static final String KEY_IMAGE = "image";

    /** One state set and its image. */
    static final class StateEntry {
        final int[] stateSet;
        final ImageLike image;

        StateEntry(int[] stateSet, ImageLike image) {
            this.stateSet = stateSet;
            this.image = image;
        }
    }

    private final DrawableState state;
    private final List<StateEntry> entries;

    /** Fills {@code entries} from the drawable; its state accessors are public only from API 29. */
    public StateListImage(DrawableState state, StateListDrawable drawable, List<StateEntry> entries) {
        this.state = state;
        this.entries = entries;
        try {
            // A missing accessor throws NoSuchMethodException, which the generic catch below turns
            // into a PropertyException.
            Method count = StateListDrawable.class.getMethod("getStateCount");
            Method stateSet = StateListDrawable.class.getMethod("getStateSet", int.class);
            Method stateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);
            int n = (Integer) count.invoke(drawable);
            for (int i = 0; i < n; i++) {
                // Entries are appended to the list passed in, so any entries already in it stay
                // ahead of these.
                entries.add(new StateEntry((int[]) stateSet.invoke(drawable, i),
                        DrawableWrappers.wrap((Drawable) stateDrawable.invoke(drawable, i))));
            }
        } catch (PropertyException e) {
            throw e;
        } catch (Exception e) {
            throw new PropertyException("Cannot read the states of " + drawable, e);
        }
    }

    /**
     * Builds from ready-made entries with no DrawableState, so toDrawable returns the plain
     * StateListDrawable.
     */
    StateListImage(List<StateEntry> entries) {
        this.state = null;
        this.entries = entries;
    }

    @Override
    public JSONObject toJson(ImageResolver resolver) throws JSONException {
        JSONArray states = new JSONArray();
        for (StateEntry entry : entries) {
            JSONArray set = new JSONArray();
            for (int s : entry.stateSet) {
                set.put(s);
            }
            // Each entry becomes {"stateSet": [ints], "image": nested image JSON}; the state ints
            // are copied one by one into a JSONArray.
            states.put(new JSONObject().put(KEY_STATE_SET, set).put(KEY_IMAGE, entry.image.toJson(resolver)));
        }
        return new JSONObject().put(KEY_TYPE, TYPE).put(KEY_STATES, states);
    }

    @Override
    public Drawable toDrawable(ImageResolver resolver) {
        StateListDrawable drawable = new StateListDrawable();
        for (StateEntry entry : entries) {
            // Order matters because a StateListDrawable uses the first state set that matches, so
            // entries are added in list order.
            drawable.addState(entry.stateSet, entry.image.toDrawable(resolver));
        }
        return state == null ? drawable : state.applyTo(drawable);
    }
}
