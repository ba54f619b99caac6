/*
 * Builder for NameEvent that adds an optional user id; the setter returns self() so chains keep
 * the concrete subtype, and getUserId gives package code the value, which is null until set.
 */
package com.apptimize;

public abstract class NamedBuilder<T extends NamedBuilder<T>> extends EventBuilder<T, NameEvent> {
    private String userId;

    public NamedBuilder(Config config) {
        super(config);
    }

    public T setUserId(String userId) {
        this.userId = userId;
        return self();
    }
    
    @Override
    public NameEvent build() {
        return new NameEvent(this);
    }

    static String getUserId(NamedBuilder builder) {
        return builder.userId;
    }
}
