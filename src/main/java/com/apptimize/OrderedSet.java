package com.apptimize;

import java.util.TreeSet;

class OrderedSet<T> extends TreeSet<T> {
  final CounterHolder counterHolder;

  OrderedSet(CounterHolder holder) {
    this.counterHolder = holder;
  }
}
