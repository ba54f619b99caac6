/*
 * Fluent builder base that collects a sequence number, a set of ids and a list of event records,
 * with each setter returning the concrete subclass through self(). build() passes the whole
 * builder to the IdsEvent constructor, so fields left unset reach it as 0 or null.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder<T>> extends EventBuilder<T, IdsEvent> {

   int sequence;
   Set<Long> ids;
   List<EventRecord> items;

   public AbstractQueryBuilder(Config context) {
      super(context);
   }

   public T setSequence(int sequence) {
      this.sequence = sequence;
      return self();
   }

   public T setIds(Set<Long> ids) {
      this.ids = ids;
      return self();
   }

   public T setItems(List<EventRecord> items) {
      this.items = items;
      return self();
   }

   @Override
   public IdsEvent build() {
      return new IdsEvent(this);
   }
}
