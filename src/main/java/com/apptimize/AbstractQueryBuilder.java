package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder<T>> extends AbstractBuilder2<T, IdsEvent> {

   int offset;
   Set<Long> ids;
   List<EventRecord> items;

   public AbstractQueryBuilder(Config context) {
      super(context);
   }

   public T setOffset(int offset) {
      this.offset = offset;
      return (T)this.self();
   }

   public T setIds(Set<Long> ids) {
      this.ids = ids;
      return (T)self();
   }

   public T setItems(List<EventRecord> items) {
      this.items = items;
      return (T)self();
   }

   @Override
   public IdsEvent build() {
      return new IdsEvent(this);
   }
}
