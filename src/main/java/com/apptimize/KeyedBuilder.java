/*
 * Builder that adds a key to the EventBuilder chain. setKey returns self() so calls can be
 * chained, and build passes the whole builder to ValueEvent.
 */
package com.apptimize;

public abstract class KeyedBuilder<T extends KeyedBuilder<T>> extends EventBuilder<T, ValueEvent> {
   String key;


   public KeyedBuilder(Config context) {
      super(context);
   }

   public T setKey(String key) {
      this.key = key;
      return self();
   }

   @Override
   public ValueEvent build() {
      return new ValueEvent(this);
   }
}
