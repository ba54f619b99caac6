/*
 * Links one named view property to a JSON-typed value. read pulls the property from a view through
 * the accessor and turns it into the source type with the converter, and readJson wraps that
 * result as JSON. write runs the reverse path after checking the runtime types of both the value
 * and the view. A binding also collects reflective methods, added directly or attached through a
 * PropertyRegistry, and attachByName looks a method up on the view class only while the hook
 * provider is active. Failures in write are logged rather than thrown, while read reports a wrong
 * view class as a JSONException.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a value of type {@code S} to a property of a view of type {@code V},
 * converting through the property type {@code T}.
 */
public class ViewBinding<S, T, V> {

    private static final String TAG = ViewBinding.class.getSimpleName();

    // Strings are stored XOR-encoded
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Used in every error message and passed to source.toJson in readJson.
     */
    final private String name;

    final private JsonValueType<S> source;

    final private PropertyConverter<S, T> converter;

    final private PropertyAccessor<T, V> target;

    /**
     * Appended to by addMethod; getMethods exposes only a read-only view of it.
     */
    final private List<Method> methods = new ArrayList<Method>();

    private ViewBinding(String name,
                        JsonValueType<S> source,
                        PropertyConverter<S, T> converter,
                        PropertyAccessor<T, V> target) {
        this.name = name;
        this.source = source;
        this.converter = converter;
        this.target = target;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(String name,
                                                 JsonValueType<S> source,
                                                 PropertyConverter<S, T> converter,
                                                 PropertyAccessor<T, V> target) {
        return new ViewBinding<S, T, V>(name, source, converter, target);
    }

    /**
     * Builds the int converter from the info's mapping. info is passed as the JsonValueType
     * source, so PropertyInfo must serve as a JsonValueType<Number>.
     */
    public static <V> ViewBinding<Number, Integer, V> create(String name, PropertyInfo info, PropertyAccessor<Integer, V> target) {
        return create(name, info, new JsonIntMapper(info.getMapping()), target);
    }

    /**
     * Looks up an int accessor on the view class by the binding name through ReflectionUtils, then
     * delegates to the overload above.
     */
    public static <V> ViewBinding<Number, Integer, V> create(String name, PropertyInfo info, Class<V> target) {
        return create(name, info, ReflectionUtils.intAccessor(target, int.class, name));
    }

    /**
     * Binding name.
     */
    public String getName() {
        return name;
    }

    public PropertyConverter<S, T> getConverter() {
        return converter;
    }

    public PropertyAccessor<T, V> getTarget() {
        return target;
    }

    /**
     * Checks the view class before casting, so a mismatch surfaces as a JSONException rather than
     * a ClassCastException. The converter's result may be null.
     */
    public S read(View view) throws JSONException {
        if (!target.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(STRINGS[4], name, target.getViewClass(), view));
        }

        final V t = target.getViewClass().cast(view);
        final T value = target.getValue(t);
        return converter.toSource(value);
    }

    @SuppressWarnings("unchecked")
    public void write(View view, Object source) {
        try {
            // The raw cast is unchecked. The isInstance test below is what rejects a wrong value,
            // including null, since isInstance(null) is false.
            final Class<S> sourceClass = (Class) this.source.getValueClass();

            if (!sourceClass.isInstance(source)) {
                throw new JSONException(String.format(STRINGS[1], name, this.source.getValueClass(), source, source == null ? null : source.getClass()));
            }

            if (!target.getViewClass().isInstance(view)) {
                throw new JSONException(String.format(STRINGS[0], name, target.getViewClass(), view));
            }

            // The value is converted before the view is cast; both casts are already guaranteed by
            // the checks above.
            final S s = sourceClass.cast(source);
            final T t = converter.toTarget(s);
            final V v = target.getViewClass().cast(view);

            target.setValue(v, t);
        } catch (JSONException e) {
            SdkLog.infoForced(TAG, String.format(STRINGS[2], name), e);
        } catch (PropertyException e) {
            SdkLog.infoForced(TAG, String.format(STRINGS[3], name), e);
        }
    }

    public JSONObject readJson(View view) throws JSONException {
        final S source = read(view);

        // A null read yields null rather than a JSON object, so callers must handle a missing
        // value.
        if (source == null) {
            return null;
        }

        return this.source.toJson(name, source);
    }

    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    /**
     * Returns this so attach calls can be chained after create.
     */
    public ViewBinding attach(PropertyRegistry registry, Method method) {
        registry.attachMethod(this, method);

        return this;
    }

    public ViewBinding attachByName(PropertyRegistry registry, String methodName, Class<?>... args) {
        // Without an active provider, nothing is looked up or attached.
        if (!HookManager.isProviderActive()) {
            return this;
        }

        try {
            // getDeclaredMethod finds only methods declared on the view class itself, not
            // inherited ones, and args must match the parameter types exactly.
            final Method method = target.getViewClass().getDeclaredMethod(methodName, args);
            attach(registry, method);
        } catch (NoSuchMethodException e) {
            SdkLog.warning(TAG, STRINGS[6] + methodName + STRINGS[5] + target.getViewClass());
        } finally {
            HookManager.shutdownProvider();
        }

        return this;
    }

    @Override
    public String toString() {
        return name + STRINGS[7] + source;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by position modulo 5, and interns
     * the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
