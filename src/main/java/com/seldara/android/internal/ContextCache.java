/*
 * Builds one value lazily per cache instance from a context, and the instance lock ensures that
 * concurrent first calls create it only once.
 */
package com.seldara.android.internal;

import java.util.function.Function;

/**
 * Computes a value from the first context passed to get and keeps it.
 */
public class ContextCache<V, C> {
  private final Function<C, V> factory;
  private V value;

  public ContextCache(Function<C, V> factory) {
    this.factory = factory;
  }

  public synchronized V get(C context) {
    // Once a value exists, later contexts are ignored. A factory that returns null makes the next
    // call try again.
    if (value == null) {
      value = factory.apply(context);
    }
    return value;
  }
}
