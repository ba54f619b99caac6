package com.apptimize;

abstract class EventBase {
    abstract void logEvent(String label, String appPageId, long counterValue, Object[] counterParamList);
    abstract void logTimedEvent(String label, String appPageId, long counterValue, Object[] counterParamList);
    abstract void attach(Listener listener);
    abstract void start();
    abstract void stop();
    abstract void flush();
    abstract void reset();
    abstract int size();
}
