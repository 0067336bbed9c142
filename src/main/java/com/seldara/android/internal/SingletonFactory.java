/*
 * Adds nothing to ContextCache and gives the same lazy cache another name.
 */
package com.seldara.android.internal;

import java.util.function.Function;

public final class SingletonFactory<T, C> extends ContextCache<T, C> {
  public SingletonFactory(Function<C, T> factory) {
    super(factory);
  }
}
