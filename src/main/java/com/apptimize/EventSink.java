package com.apptimize;

import java.lang.reflect.Method;

public interface EventSink extends ParentTracker {
    void begin();
    void finish();

    void resume();
    void pause();

    <S, T, V> void invokeHandler(ViewBinding<S, T, V> binding, Method method);
    void notifyChild(ParentTracker parent, Integer dedupeKey);

    void release();

    void reset();
}
