/*
 * A ConcurrentState that rejects null, both as its first value and on each later set, with a
 * NullPointerException.
 */
package com.belterio.eclipse.shared.api;

import java.util.Objects;

public class ConcurrentNonNullState<T> extends ConcurrentState<T> {

  public ConcurrentNonNullState(T initial) {
    super(Objects.requireNonNull(initial));
  }

  @Override
  public void set(T newValue) {
    super.set(Objects.requireNonNull(newValue));
  }
}
