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

    private static void checkDrawableKey(ViewBinding<?, ?, ?> wrapper) {
        final Class valueClass = wrapper.getConverter().getValueClass();
        if (Drawable.class.isAssignableFrom(valueClass) || ImageLike.class.isAssignableFrom(valueClass)) {
            if (!BitmapLoader.isImageProperty(wrapper.getName())) {
                SdkLog.error(TAG, messages[2] + wrapper.getName() + messages[3]);
            }
        }
    }

    public ViewBinding register(ViewBinding<?, ?, ?> wrapper) {
        boolean debug = JsonValueType.enabled;
        String matchClass = wrapper.getTarget().getViewClass().getName();

        checkDrawableKey(wrapper);

        if (!registry.containsKey(matchClass)) {
            registry.put(matchClass, new HashMap<String, ViewBinding<?, ?, ?>>());
        }
        registry.get(matchClass).put(wrapper.getName(), wrapper);

        if (SdkTask.flag) {
            JsonValueType.enabled = !debug;
        }

        return wrapper;
    }

    private void hookMethod(ViewBinding<?, ?, ?> wrapper, Method method) {
        if (method != null) {
            if (listener != null) {
                HookManager.registerHookIfStarted(method, new HookCallback(listener, wrapper, method));
                wrapper.addMethod(method);
                if (!JsonValueType.enabled) {
                    return;
                }
            }
            SdkLog.error(TAG, messages[1]);
        } else {
            SdkLog.debugLocal(TAG, messages[0] + wrapper);
        }
    }

    public <S,T,V> ViewBinding<S,T,V> registerAndHook(ViewBinding<S,T,V> wrapper) {
        register(wrapper);
        try {
            hookMethod(wrapper, wrapper.getTarget().findMethod());
        } catch (NoSuchMethodException e) {
            SdkLog.warning(TAG, messages[7] + wrapper.getName(), e);
        }
        return wrapper;
    }

    public void attachMethod(ViewBinding<?, ?, ?> wrapper, Method method) {
        hookMethod(wrapper, method);
    }

    public ViewBinding<?,?,?> findWrapper(Object view, String propertyName) {
        Class<?> clazz = view.getClass();
        return findWrapperInHierarchy(clazz, propertyName);
    }

    private ViewBinding<?,?,?> findWrapperInHierarchy(Class<?> clazz, String propertyName) {
        if (clazz == null)
            return null;

        Map<String, ViewBinding<?, ?, ?>> typeBindings = registry.get(clazz.getName());

        if (typeBindings != null && typeBindings.containsKey(propertyName)) {
            return typeBindings.get(propertyName);
        }
        return findWrapperInHierarchy(clazz.getSuperclass(), propertyName);
    }

    public JSONArray collectProperties(View v) {
        boolean debug = JsonValueType.enabled;
        Class<?> clazz = v.getClass();
        JSONArray ret = new JSONArray();
        do {
            Map<String, ViewBinding<?, ?, ?>> typeBindings = registry.get(clazz.getName());
            if (typeBindings != null || debug) {
                for (ViewBinding<?, ?, ?> wrapper : typeBindings.values()) {
                    try {
                        JSONObject propertyJson = wrapper.readJson(v);
                        if (propertyJson == null) {
                            SdkLog.info(TAG, String.format(messages[4], wrapper.getName(), v));
                            if (debug) {
                                ret.put(propertyJson);
                            }
                        } else {
                            ret.put(propertyJson);
                        }
                    } catch (JSONException e) {
                        SdkLog.error(TAG, String.format(messages[6], wrapper.getName(), v), e);
                    } catch (PropertyException e) {
                        if ((e instanceof SilentFailure && !SdkFlags.enabled) && !debug) {
                            continue; // We don't track these exceptions.
                        }

                        SdkLog.debug(TAG, String.format(messages[5], wrapper.getName(), v), e);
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
