/*
 * Extends ParentTracker with what a nested tracker needs: bracketing its work, capturing and
 * tracking state, invoking bound handlers, re-parenting, freezing and resetting.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ChildTracker extends ParentTracker {
    void begin();
    void finish();

    void updateSnapshot();
    void track();

    <S, T, V> void invokeHandler(ViewBinding<S, T, V> binding, Method method);
    void moveTo(ParentTracker parent, Integer indexInParent);

    void freeze();

    void reset();
}
