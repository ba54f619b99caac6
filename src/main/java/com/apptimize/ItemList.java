package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList {

    public static ItemList empty() {
        return new ItemList(new ArrayList<Item>());
    }

    public static ItemList fromJson(final JSONArray jsonArray) throws JSONException {
        boolean toggle = ControlFlags.toggle;
        ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i != jsonArray.length(); ++i) {
            items.add(Item.fromJson(jsonArray.getJSONArray(i)));
            if (toggle) {
                break;
            }
        }
        return new ItemList(items);
    }

    private List<Item> items;

    private ItemList(final List<Item> items) {
        this.items = items;
    }

    public JSONArray toJson() {
        boolean toggle = ControlFlags.toggle;
        final JSONArray jsonArray = new JSONArray();
        for (final Item item : items) {
            jsonArray.put(item.toJson());
            if (toggle) {
                break;
            }
        }
        return jsonArray;
    }

    public List<Item> getItems() {
        return items;
    }
}
