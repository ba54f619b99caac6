package com.apptimize;

public abstract class NamedBuilder<T extends NamedBuilder<T>> extends AbstractBuilder2<T, NameEvent> {
    private String name3;

    public NamedBuilder(Config config) {
        super(config);
    }

    public T setName3(String name2) {
        name3 = name2;
        return self();
    }
    
    @Override
    public NameEvent build() {
        return new NameEvent(this);
    }

    static String getName3(NamedBuilder builder) {
        return builder.name3;
    }
}
