package com.apptimize;

class SimpleBuilder extends NamedBuilder2<SimpleBuilder> {

    protected SimpleBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }
}
