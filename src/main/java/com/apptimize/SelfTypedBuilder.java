/*
 * Concrete NamedBuilder whose self() returns this, so the inherited fluent setters return
 * SelfTypedBuilder.
 */
package com.apptimize;

class SelfTypedBuilder extends NamedBuilder<SelfTypedBuilder> {

   protected SelfTypedBuilder(Config context) { super(context); }

   @Override
   protected SelfTypedBuilder self() {
      return this;
   }
}
