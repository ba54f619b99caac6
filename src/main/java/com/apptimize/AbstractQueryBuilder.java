package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder<T>> extends AbstractBuilder2<T, IdsEvent> {

   private int offset;
   private Set<Long> ids;
   private List<Record> items;

   public AbstractQueryBuilder(BuilderContext context) {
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

   public T setItems(List<Record> items) {
      this.items = items;
      return (T)self();
   }

   @Override
   public IdsEvent build() {
      return new IdsEvent(this);
   }
}
