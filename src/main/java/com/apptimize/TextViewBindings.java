/*
 * Registers four TextView properties with a PropertyRegistry, each built by ViewBinding.create
 * from a property name and a JSON value type. The plain properties also take a converter and a
 * reflective getter/setter pair, while the gravity properties take a GravityProperty. Named
 * gravity values are passed as a JSON object that maps each name to its Gravity constant.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TextView properties a visual change may set: text (a string), text colour (an array
 * {@code [r, g, b]}) and horizontal and vertical gravity (one of their named values).
 */
public class TextViewBindings {

    public static void bindTextView(PropertyRegistry registry) {
        // Reflection pairs getText with setText over CharSequence, and StringCharSequenceConverter
        // maps between the JSON string and that CharSequence.
        registry.registerAndHook(ViewBinding.create("text", new JsonValueType<String>(String.class, "string"), new StringCharSequenceConverter(), ReflectionUtils.accessor(TextView.class, CharSequence.class, "getText", "setText")));
        // Colours are read through getTextColors and written through setTextColor as a
        // ColorStateList, which ColorStateListAdapter builds from the JSON array.
        registry.registerAndHook(ViewBinding.create("textColor", new JsonValueType<JSONArray>(JSONArray.class, "color"), new ColorStateListAdapter(), ReflectionUtils.accessor(TextView.class, ColorStateList.class, "getTextColors", "setTextColor")));
        registry.registerAndHook(ViewBinding.create("horizontalGravity", named("left", Gravity.LEFT, "center_horizontal", Gravity.CENTER_HORIZONTAL, "right", Gravity.RIGHT), GravityProperty.HORIZONTAL));
        registry.registerAndHook(ViewBinding.create("verticalGravity", named("top", Gravity.TOP, "center_vertical", Gravity.CENTER_VERTICAL, "bottom", Gravity.BOTTOM), GravityProperty.VERTICAL));
    }

    /** An int property whose values are named: name, value, name, value... */
    private static PropertyInfo named(Object... namesAndValues) {
        // LinkedHashMap keeps the names in argument order. An odd argument count makes
        // namesAndValues[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException. For example, named("top", Gravity.TOP, "bottom", Gravity.BOTTOM)
        // yields {"top": Gravity.TOP, "bottom": Gravity.BOTTOM}.
        Map<String, Object> mapping = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            mapping.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new PropertyInfo(new JSONObject(mapping));
    }
}
