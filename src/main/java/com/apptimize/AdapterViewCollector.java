/*
 * Lists the on-screen children of an AdapterView as tracked elements and reports which actions a
 * view supports. The adapter view is held weakly, so once it has been collected, collectChildren
 * returns an empty list. Each accepted child is paired with its adapter position and built through
 * the shared ElementFactory.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewCollector extends ViewTracker {

    private static final String clickableValue;

    private final ElementFactory elementFactory;
    private final WeakReference<AdapterView> adapterRef;

    public AdapterViewCollector(AdapterView view, ParentTracker parent, Integer positionInParent, ElementFactory elementFactory) {
        super(view, parent, positionInParent, elementFactory);
        this.adapterRef = new WeakReference<>(view);
        this.elementFactory = elementFactory;
    }

    @Override
    protected List<ChildTracker> collectChildren() {
        // In single-pass mode every child is accepted without the shouldTrack check, and the loop
        // returns after index 0, so at most one element comes back.
        boolean singlePass = ElementFactory.singlePass;
        List<ChildTracker> list = new ArrayList<>();

        AdapterView adapterView = adapterRef.get();
        if (adapterView == null) {
            return list;
        }

        int childCount = adapterView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (this.elementFactory.shouldTrack(adapterView.getChildAt(i)) || singlePass) {
                View view = adapterView.getChildAt(i);
                // This is the adapter position, not the child index: in a list scrolled so that
                // its first visible row is item 20, child 0 yields 20.
                int pos = adapterView.getPositionForView(view);
                list.add(this.elementFactory.createAdapterElement(view, this, pos));
            }
            if (singlePass) {
                return list;
            }
        }
        return list;
    }

    @Override
    protected JSONArray describeActions(View view) {
        JSONArray actionList = new JSONArray();

        // Only clickability is checked, so the array holds either nothing or the single clickable
        // value.
        if (view.isClickable()) {
            actionList.put(clickableValue);
        }
        return actionList;
    }

    static {
        // Builds clickableValue by XORing each character with a key picked by its index modulo 5,
        // then interning the result.
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int counter = 0;
        while (counter < length) {
            int j;
            switch (counter % 5) {
                case 0:
                    j = 92;
                    break;
                case 1:
                    j = 114;
                    break;
                case 2:
                    j = 23;
                    break;
                case 3:
                    j = 67;
                    break;
                default:
                    j = 11;
                    break;
            }
            charArray[counter] = (char) (charArray[counter] ^ j);
            counter++;
        }
        clickableValue = new String(charArray).intern();
    }
}
