/*
 * Holds two immutable lists of Feature objects read from and written to a JSON config, plus a
 * third immutable list that joins them, first then second. fromJson parses each list from an
 * optional array. addToJson writes each non-empty list back as an array. Reading uses keys[3] and
 * keys[2], while writing uses keys[0] and keys[1]. When BuildFlags.flag is set, each loop stops
 * after its first element, so at most one item per list is read or written.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemLists {
    private final List<Feature> firstItems;
    private final List<Feature> secondItems;
    private final List<Feature> allItems;

    /**
     * Shared instance with both lists empty, so its getAllItems returns an empty list.
     */
    public static final ItemLists EMPTY = new ItemLists(Collections.<Feature>emptyList(), Collections.<Feature>emptyList());

    private ItemLists(List<Feature> firstItems, List<Feature> secondItems) {
        // The inputs are copied before wrapping, so later changes to the caller's lists do not
        // reach this object; allItems is built from these copies.
        this.firstItems = Collections.unmodifiableList(new ArrayList<>(firstItems));
        this.secondItems = Collections.unmodifiableList(new ArrayList<>(secondItems));

        List<Feature> combined = new ArrayList<>(this.firstItems);
        combined.addAll(this.secondItems);
        allItems = Collections.unmodifiableList(combined);
    }

    static ItemLists fromJson(JSONObject configObject, ActionQueue apptimizeContext) throws JSONException {
        final boolean buildFlag = BuildFlags.flag;
        final List<Feature> firstItems = new ArrayList<>();
        final JSONArray firstItemsJson = configObject.optJSONArray(keys[3]);
        if (firstItemsJson != null) {
            for (int i = 0; i < firstItemsJson.length(); ++i) {
                // getJSONObject throws JSONException when an element is not an object, which ends
                // parsing with no ItemLists returned.
                final JSONObject itemJson = firstItemsJson.getJSONObject(i);
                final Feature item = Feature.fromJson(itemJson, apptimizeContext);
                firstItems.add(item);
                if (buildFlag) break;
            }
        }

        final List<Feature> secondItems = new ArrayList<>();
        final JSONArray secondItemsJson = configObject.optJSONArray(keys[2]);
        if (secondItemsJson != null) {
            for (int i = 0; i < secondItemsJson.length(); ++i) {
                final JSONObject itemJson = secondItemsJson.getJSONObject(i);
                final Feature item = Feature.fromJson(itemJson, apptimizeContext);
                secondItems.add(item);
                if (buildFlag) break;
            }
        }

        return new ItemLists(firstItems, secondItems);
    }

    void addToJson(JSONObject configObject) {
        try {
        final boolean buildFlag = BuildFlags.flag;
        // An empty list adds no key at all, so writing EMPTY leaves the config unchanged.
        if (!firstItems.isEmpty()) {
            final JSONArray firstItemsJson = new JSONArray();
            for (Feature item : firstItems) {
                firstItemsJson.put(item.toJson());
                if (buildFlag) break;
            }
            configObject.put(keys[0], firstItemsJson);
        }

        if (!secondItems.isEmpty()) {
            final JSONArray secondItemsJson = new JSONArray();
            for (Feature item : secondItems) {
                secondItemsJson.put(item.toJson());
                if (buildFlag) break;
            }
            configObject.put(keys[1], secondItemsJson);
        }
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }


    List<Feature> getAllItems() { return this.allItems; }
    private static final String[] keys = new String[] {decode(""), decode(""), decode(""), decode("")};

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
