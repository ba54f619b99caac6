/*
 * A sorted TreeSet that also keeps the watchdog passed in at construction.
 */
package com.apptimize;

import java.util.TreeSet;

class OrderedSet<T> extends TreeSet<T> {
  final MainThreadWatchdog counterHolder;

  OrderedSet(MainThreadWatchdog holder) {
    this.counterHolder = holder;
  }
}
