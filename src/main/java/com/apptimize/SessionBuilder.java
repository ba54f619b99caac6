package com.apptimize;

 public class SessionBuilder extends AbstractBuilder<SessionBuilder> {
    protected SessionBuilder(Config config) {
        super(config);
    }

    @Override
    public SessionBuilder self() {
        return this;
    }
 }
