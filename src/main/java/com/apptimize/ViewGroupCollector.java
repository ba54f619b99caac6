/*
 * Lists the children of a ViewGroup as tracked elements. Before walking the children, probeFields
 * looks up two fields on the first child's LayoutParams class by reflection and records the
 * results in static flags shared by all instances. Collection proceeds only if the first field was
 * found. When the second field exists, each child's index is read from its LayoutParams instead of
 * its position in the group. A failure on one child is logged and skipped, so the remaining
 * children are still collected.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewGroupCollector extends ViewTracker {

    private static final String TAG;
    private static final String[] strings;

    /**
     * Null until a probe runs on a group with children; while it is null, isProbeComplete returns
     * false and collection yields nothing.
     */
    private static Boolean layoutParamsFieldMissing = null;
    /**
     * Static, so the most recent probe on any group decides how every instance reads child
     * indexes.
     */
    private static Boolean hasIndexField = true;

    private ElementFactory elementFactory;

    public ViewGroupCollector(View view, ParentTracker parent, Integer positionInParent, ElementFactory elementFactory) {
        super(view, parent, positionInParent, elementFactory);
        this.elementFactory = elementFactory;
    }

    @Override
    protected List<ChildTracker> collectChildren() {
        boolean singlePass = ElementFactory.singlePass;
        List<ChildTracker> list = new ArrayList<>();
        View root = getViewRef().get();
        if (root == null || !(root instanceof ViewGroup)) {
            return list;
        }

        ViewGroup viewGroup = (ViewGroup) root;
        // Runs on every call, so the flags describe this group's first child; an empty group
        // leaves the flags from an earlier probe.
        probeFields(viewGroup);

        if (!isProbeComplete()) {
            return list;
        }

        // Declared outside the loop so the catch can name the params class; at that point it may
        // be null or still hold an earlier child's params.
        ViewGroup.LayoutParams layoutParams = null;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                View child = viewGroup.getChildAt(i);
                // Defaults to the child's position and is replaced only when the index field
                // exists.
                int indexInParent = i;
                if (this.elementFactory.shouldTrack(child) || singlePass) {
                    if (hasIndexField) {
                        layoutParams = child.getLayoutParams();
                        // getDeclaredField searches only the exact runtime class, not its
                        // superclasses, so a subclass lacking its own declaration throws here and
                        // lands in the catch.
                        Field field = layoutParams.getClass().getDeclaredField(strings[1]);
                        field.setAccessible(true);
                        // getInt throws if the field is not of a type convertible to int; that
                        // failure is caught below like any other.
                        indexInParent = field.getInt(layoutParams);
                    }
                    list.add(this.elementFactory.createElement(child, this, indexInParent));
                }
            } catch (Exception e) {
                // Logs the child index, the child count and the params class name, or a fallback
                // string when no params were read, then moves on to the next child.
                String layoutParamsClassName = layoutParams == null ? strings[0]
                        : layoutParams.getClass().getName();
                SdkLog.error(TAG, strings[3] + i + strings[2] + childCount + " "
                        + layoutParamsClassName, e);
            }

            // In single-pass mode the loop stops after index 0, whether that child was accepted,
            // skipped or failed.
            if (singlePass) {
                return list;
            }
        }

        return list;
    }

    static {
        // Fills seven slots: the default branch stores slot 0, and each case k stores slot k+1
        // until case 5 stores slot 6. It then publishes strings, sets TAG to the simple class name
        // and resets both probe flags. Characters are XORed with one of five keys chosen by index
        // modulo 5.
        String[] data = new String[7];
        int count = 0;
        int index = -1;
        String encoded = "";
        decoding:
        while (true) {
            char[] charArray = encoded.toCharArray();
            int length = charArray.length;
            int counter = 0;
            while (counter < length) {
                int j;
                switch (counter % 5) {
                    case 0:
                        j = 110;
                        break;
                    case 1:
                        j = 21;
                        break;
                    case 2:
                        j = 37;
                        break;
                    case 3:
                        j = 69;
                        break;
                    default:
                        j = 39;
                        break;
                }
                charArray[counter] = (char) (charArray[counter] ^ j);
                counter++;
            }
            String decoded = new String(charArray).intern();
            data[count] = decoded;
            switch (index) {
                case 0:
                    encoded = "";
                    count = 2;
                    index = 1;
                    break;
                case 1:
                    encoded = "";
                    count = 3;
                    index = 2;
                    break;
                case 2:
                    encoded = "";
                    count = 4;
                    index = 3;
                    break;
                case 3:
                    encoded = "";
                    count = 5;
                    index = 4;
                    break;
                case 4:
                    encoded = "";
                    count = 6;
                    index = 5;
                    break;
                case 5:
                    strings = data;
                    TAG = ViewGroupCollector.class.getSimpleName();
                    ViewGroupCollector.layoutParamsFieldMissing = null;
                    hasIndexField = true;
                    break decoding;
                default:
                    encoded = "";
                    count = 1;
                    index = 0;
                    break;
            }
        }
    }

    private void probeFields(ViewGroup viewGroup) {
        // With no children there is nothing to inspect, so the flags keep their previous values.
        if (viewGroup.getChildCount() > 0) {
            try {
                ViewGroup.LayoutParams layoutParams = viewGroup.getChildAt(0).getLayoutParams();
                layoutParams.getClass().getDeclaredField(strings[4]);
                layoutParamsFieldMissing = false;
            } catch (Exception e) {
                // A missing first field blocks collection for every instance until a later probe
                // finds it.
                layoutParamsFieldMissing = true;
                SdkLog.warning(TAG, strings[6]);
            }

            try {
                ViewGroup.LayoutParams layoutParams2 = viewGroup.getChildAt(0).getLayoutParams();
                layoutParams2.getClass().getDeclaredField(strings[5]);
                // Both lookups use only the first child, although other children may use different
                // LayoutParams classes.
                hasIndexField = true;
            } catch (Exception e) {
                hasIndexField = false;
            }
        }
    }

    private boolean isProbeComplete() {
        // True only after a probe has found the first field; both null and true block collection.
        return layoutParamsFieldMissing != null && !layoutParamsFieldMissing;
    }
}
