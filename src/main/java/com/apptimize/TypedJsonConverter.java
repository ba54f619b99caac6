/*
 * Converts a JSONObject into a T by dispatching on a type id stored in the object. toTarget reads
 * the id, fetches the nested object stored under that id, takes its payload, and hands it to the
 * PropertyConverter registered for the id. That converter is used only after checking that the
 * payload is an instance of its source type. wrapValue builds a nested object of the same shape,
 * with the key recorded and the value placed under that key. The converter map is fixed at
 * construction and must not be empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TypedJsonConverter<T> implements PropertyConverter<JSONObject,T> {

    private static final String[] STRINGS = decode("", "", "", "", "", "", "");

    /**
     * Maps each type id to its converter; never modified after construction.
     */
    private Map<String, PropertyConverter<?,? extends T>> converters;

    @SuppressWarnings("unchecked")
    protected TypedJsonConverter(Map<String, PropertyConverter<?,? extends T>> converters) {
        // Rejecting an empty map lets getValueClass call iterator().next() without running out of
        // entries.
        if (converters.size() == 0) {
            throw new IllegalArgumentException(STRINGS[2]);
        }
        // Copying first means later changes to the caller's map cannot alter dispatch.
        this.converters = Collections.unmodifiableMap(new HashMap<String,PropertyConverter<?,? extends T>>(converters));
    }

    /**
     * Produces {STRINGS[1]: key, key: {STRINGS[0]: value}}.
     */
    protected JSONObject wrapValue(String key, Object value) throws JSONException {
        return new JSONObject().put(STRINGS[1], key).put(key, new JSONObject().put(STRINGS[0], value));
    }

    /**
     * The type parameter S ties the cast to the converter's own source type. A payload of the
     * wrong class raises JSONException instead of ClassCastException.
     */
    private <S> T convert(PropertyConverter<S,? extends T> converter, Object value) throws JSONException {
        Class<? extends S> sourceClass = converter.getType();
        if (!sourceClass.isInstance(value)) {
            throw new JSONException(STRINGS[4] + sourceClass + STRINGS[3] + value);
        }

        return converter.toTarget(sourceClass.cast(value));
    }

    @Override
    public T toTarget(JSONObject obj) throws JSONException {
        // Missing fields make getString, getJSONObject or get throw JSONException before any
        // lookup happens.
        String typeId = obj.getString(STRINGS[5]);
        Object payload = obj.getJSONObject(typeId).get(STRINGS[6]);
        PropertyConverter<?,? extends T> converter = converters.get(typeId);
        if (converter == null) {
            throw new JSONException("Unknown type id: " + typeId);
        }
        return convert(converter,payload);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends T> getValueClass() {
        // Uses whichever entry the HashMap iterates first, so with several converters the result
        // depends on hash order.
        return converters.entrySet().iterator().next().getValue().getValueClass();
    }

    // Decodes the obfuscated string table by XOR with a repeating five-value mask.
    private static String[] decode(String... encoded) {
        // Uses the same scheme as DebugLog's table but different mask values; for example,
        // position 3 uses 54 here.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
