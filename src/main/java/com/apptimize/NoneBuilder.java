/*
 * Concrete AbstractBuilder whose public self() returns this, which closes the generic self-type.
 */
package com.apptimize;

 public class NoneBuilder extends AbstractBuilder<NoneBuilder> {
    protected NoneBuilder(Config config) {
        super(config);
    }

    @Override
    public NoneBuilder self() {
        return this;
    }
 }
