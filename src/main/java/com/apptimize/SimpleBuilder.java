package com.apptimize;

class SimpleBuilder extends KeyedBuilder<SimpleBuilder> {

    protected SimpleBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }
}
