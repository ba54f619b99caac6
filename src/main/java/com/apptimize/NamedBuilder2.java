package com.apptimize;

public abstract class NamedBuilder2<T extends NamedBuilder2<T>> extends AbstractBuilder2<T, ValueEvent> {
   String key;


   public NamedBuilder2(Config context) {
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
