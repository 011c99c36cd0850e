/*
 * Keeps a one-hour snooze deadline and tells listeners when it changes. Being snoozed is a time
 * check, so it ends by itself without any call.
 */
package com.belterio.eclipse.shared.api.services;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SnoozeService {

  public interface SnoozeToggledListener {
    void onSnoozeToggle(boolean isSnoozed);
  }

  private static final SnoozeService instance = new SnoozeService();
  private final List<SnoozeToggledListener> listeners = new CopyOnWriteArrayList<>();
  private volatile long snoozedUntil;

  public static SnoozeService getInstance() {
    return instance;
  }

  public boolean isSnoozed() {
    return System.currentTimeMillis() < snoozedUntil;
  }

  public void toggle() {
    // Toggling while snoozed clears the deadline; otherwise the deadline becomes now plus
    // 3,600,000 ms.
    snoozedUntil = isSnoozed() ? 0 : System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
    if (isSnoozed()) {
      // A notification one hour later lets listeners see the snooze expire, since nothing else
      // marks that moment.
      CompletableFuture.runAsync(this::notifyListeners,
          CompletableFuture.delayedExecutor(1, TimeUnit.HOURS));
    }
    notifyListeners();
  }

  public void subscribe(SnoozeToggledListener listener) {
    listeners.add(listener);
  }

  public void unsubscribe(SnoozeToggledListener listener) {
    listeners.remove(listener);
  }

  private void notifyListeners() {
    listeners.forEach(listener -> listener.onSnoozeToggle(isSnoozed()));
  }
}
