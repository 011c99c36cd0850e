/*
 * Holds one value under the object's lock and tells listeners about each real change. Setting a
 * value equal to the current one, by equals, notifies nobody. Listeners run on the setting thread
 * while that lock is held.
 */
package com.belterio.eclipse.shared.api;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConcurrentState<T> {

  public interface Unsubscribe {
    void unsubscribe();
  }

  private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
  private T value;

  public ConcurrentState(T initial) {
    value = initial;
  }

  public synchronized T getValue() {
    return value;
  }

  public synchronized void set(T newValue) {
    if (!Objects.equals(value, newValue)) {
      value = newValue;
      listeners.forEach(listener -> listener.accept(newValue));
    }
  }

  public Unsubscribe onChange(Consumer<T> listener) {
    listeners.add(listener);
    return () -> listeners.remove(listener);
  }
}
