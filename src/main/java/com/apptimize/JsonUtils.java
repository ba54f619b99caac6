/*
 * Static helpers that convert between org.json values and plain Java collections. unwrap, toList
 * and unwrapMap turn JSONArray into List and JSONObject into Map recursively, widen Integer to
 * Long and map JSONObject.NULL to null. toJsonObject, toJsonArray and toJson go the other way for
 * Maps and Collections. @SneakyThrows lets the checked JSONException from org.json accessors
 * escape undeclared. The loops in this class read Settings.flag once, and when it is set they stop
 * after the first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class JsonUtils {
   /**
    * Message for the NullPointerException that toJsonObject throws on a null map key, built once
    * when the class loads.
    */
   private static final String nullKeyMessage = getNullKeyMessage();

   /**
    * Each case is applied recursively through toList and unwrapMap. For example, the array [1,
    * JSONObject.NULL, {"a":2}] becomes the List [1L, null, {a=2L}]. Strings, Longs, Doubles and
    * Booleans pass through unchanged.
    */
   public static Object unwrap(Object object) {
      return object instanceof JSONArray?toList((JSONArray)object):(object instanceof JSONObject?unwrapMap((JSONObject)object):(object instanceof Integer?Long.valueOf(((Integer)object).longValue()):(JSONObject.NULL.equals(object)?null:object)));
   }

   @SneakyThrows
   public static List<Object> toList(JSONArray jsonArray) {
      boolean flag = Settings.flag;
      ArrayList result = new ArrayList();
      int i = 0;

      while(i < jsonArray.length()) {
         result.add(unwrap(jsonArray.get(i)));
         ++i;
         if(flag) {
            break;
         }
      }

      return result;
   }

   @SneakyThrows
   public static Map<Object, Object> unwrapMap(JSONObject jsonObject) {
      boolean flag = Settings.flag;
      HashMap result = new HashMap();
      Iterator iter = jsonObject.keys();

      while(iter.hasNext()) {
         String key = (String)iter.next();

         try {
            if(key == null && !flag) {
               continue;
            }
         } catch (NullPointerException e) {
            throw e;
         }

         Object val = jsonObject.get(key);

         try {
            if(val == null && !flag) {
               continue;
            }
         } catch (NullPointerException e) {
            throw e;
         }

         result.put(key, unwrap(jsonObject.get(key)));
         if(flag) {
            break;
         }
      }

      return result;
   }

   public static Map<String, Object> toStringMap(JSONObject jsonObject) {
      return toTypedMap(jsonObject, Object.class);
   }

   @SneakyThrows
   public static <T> Map<String, T> toTypedMap(JSONObject jsonObject, Class<T> klass) {
      boolean flag = Settings.flag;
      HashMap result = new HashMap();
      Iterator iter = jsonObject.keys();

      while(iter.hasNext()) {
         String key = (String)iter.next();
         Object val = jsonObject.get(key);

         try {
            if(klass.isInstance(val)) {
               result.put(key, klass.cast(val));
            }
         } catch (NullPointerException e) {
            throw e;
         }

         if(flag) {
            break;
         }
      }

      return result;
   }

   @SneakyThrows
   public static <T> Map<String, T> getTypedMap(String key, JSONObject jsonObject, Class<T> klass) {
      try {
         if(!jsonObject.has(key)) {
            return new HashMap();
         }
      } catch (NullPointerException e) {
         throw e;
      }

      return toTypedMap(jsonObject.getJSONObject(key), klass);
   }

   @SneakyThrows
   public static JSONObject toJsonObject(Map<?, ?> map) {
      boolean flag = Settings.flag;
      JSONObject jsonObject = new JSONObject();
      Iterator iterator = map.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         Object value = null;

         try {
            if(entry.getKey() == null) {
               throw new NullPointerException(nullKeyMessage);
            }
         } catch (NullPointerException e) {
            throw e;
         }

         try {
            value = toJson(entry.getValue());
         } catch (NullPointerException e) {
            throw e;
         }

         // A non-String key fails this cast with ClassCastException. In org.json, putting a null
         // value removes the key, so map entries with null values do not appear in the result.
         jsonObject.put((String)entry.getKey(), value);
         if(flag) {
            break;
         }
      }

      return jsonObject;
   }

   /**
    * Converts each element through toJson, so nested collections become nested arrays, in
    * iteration order.
    */
   public static JSONArray toJsonArray(Collection<Object> collection) {
      boolean flag = Settings.flag;
      JSONArray jsonArray = new JSONArray();
      Iterator iterator = collection.iterator();

      while(iterator.hasNext()) {
         Object object = iterator.next();
         jsonArray.put(toJson(object));
         if(flag) {
            break;
         }
      }

      return jsonArray;
   }

   /**
    * Only Collection and Map are converted; every other value, including null, is returned as is.
    */
   private static Object toJson(Object object) {
      return object instanceof Collection?toJsonArray((Collection)object):(object instanceof Map?toJsonObject((Map)object):object);
   }

   /**
    * Both sides are unwrapped first, so a JSONObject and a map of plain values are compared in the
    * same form, with Integer already widened to Long.
    */
   public static boolean unwrappedEquals(Object one, Object another) {
      return ValueComparator.deepEquals(unwrap(one), unwrap(another));
   }

   // XOR-decodes the message with a repeating five-value key.
   private static String getNullKeyMessage() {
      char[] chars = "".toCharArray();
      for (int position = 0; position < chars.length; position++) {
         int key;
         switch(position % 5) {
         case 0:
            key = 78;
            break;
         case 1:
            key = 47;
            break;
         case 2:
            key = 36;
            break;
         case 3:
            key = 25;
            break;
         default:
            key = 13;
            break;
         }
         chars[position] = (char)(chars[position] ^ key);
      }
      return (new String(chars)).intern();
   }
}
