/*
 * Repeatedly asks the binary one named question, keeps the latest answer in answer and hands it to
 * each subscriber. Every subclass shares one scheduler thread, so polls of different services
 * never overlap and a slow binary delays them all. Nothing polls until start is called, and after
 * that each poll schedules the next.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public abstract class BinaryPollingService<T> {

  private static final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor();
  private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();
  private final String request;
  private final Class<T> answerType;
  protected volatile T answer;

  protected BinaryPollingService(String request, Class<T> answerType) {
    this.request = request;
    this.answerType = answerType;
  }

  public void start() {
    executor.execute(this::poll);
  }

  public void subscribe(Consumer<T> subscriber) {
    subscribers.add(subscriber);
  }

  public void unsubscribe(Consumer<T> subscriber) {
    subscribers.remove(subscriber);
  }

  private void poll() {
    try {
      answer = Binary.getInstance().request(request, new JsonObject(), answerType);
      subscribers.forEach(subscriber -> subscriber.accept(answer));
    } catch (RuntimeException e) {
      // retried below
    }
    // Rescheduling sits outside the try, so a failed request, such as a binary that may not run,
    // is retried two seconds later instead of ending the loop.
    executor.schedule(this::poll, 2, TimeUnit.SECONDS);
  }
}
