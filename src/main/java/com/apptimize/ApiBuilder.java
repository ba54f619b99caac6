package com.apptimize;

class ApiBuilder extends IndexedBuilder<ApiBuilder> {
    protected ApiBuilder(Config config) {
        super(config);
    }

    @Override
    protected ApiBuilder self() {
        return this;
    }
}
