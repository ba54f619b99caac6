/*
 * Concrete CollectionBuilder whose self() returns this instance, so inherited setters chain with
 * the ChainedBuilder type.
 */
package com.apptimize;

class ChainedBuilder extends CollectionBuilder<ChainedBuilder> {
    /**
     * Constructor
     *
     * @param config configuration
     */
    protected ChainedBuilder(Config config) {
        super(config);
    }

    @Override
    protected ChainedBuilder self() {
        return this;
    }
}
