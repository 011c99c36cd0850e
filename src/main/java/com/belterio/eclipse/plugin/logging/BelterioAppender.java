/*
 * Implements a log4j appender that turns each log event into a JSON POST to
 * LOGGER_HOST/logs/<level> and sends it on a shared ten-thread pool, so the logging caller does
 * not wait on the network. The request is built on the calling thread. The body holds app name,
 * category, IDE version and OS, then the message and, when an exception is attached, its message
 * and class. Failures while building give null and the task does nothing; send failures are
 * swallowed. log4j creates instances through createAppender, which passes no layout and sets
 * ignoreExceptions to true.
 */
package com.belterio.eclipse.plugin.logging;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.eclipse.core.runtime.Platform;

/**
 * Registered with log4j as BelterioAppender; each event is posted as JSON to the log gateway.
 */
@Plugin(name = "BelterioAppender", elementType = "appender", category = "Core")
public class BelterioAppender extends AbstractAppender {

  /**
   * Static, so every appender instance shares these threads and this HTTP client.
   */
  private static final ExecutorService executorService = Executors.newFixedThreadPool(10);
  private static final CloseableHttpClient httpClient = HttpClients.createDefault();
  public static final String LOGGER_HOST =
      System.getProperty("belterio.loggerHost", "https://ide-logs-gateway.codeassist.example");

  protected BelterioAppender(
      String name,
      Filter filter,
      Layout<? extends Serializable> layout,
      boolean ignoreExceptions,
      Property[] properties) {
    super(name, filter, layout, ignoreExceptions, properties);
  }

  @PluginFactory
  public static BelterioAppender createAppender(
      @PluginAttribute("name") String name, @PluginElement("Filter") Filter filter) {

    return new BelterioAppender(name, filter, null, true, null);
  }

  private JsonObject buildRequestBaseBody() {
    JsonObject body = new JsonObject();
    body.addProperty("appName", "belterio-plugin-Eclipse");
    body.addProperty("category", "extensions");
    body.addProperty(
        "ideVersion", Platform.getBundle("org.eclipse.platform").getVersion().toString());
    body.addProperty("os", System.getProperty("os.name"));
    return body;
  }

  @Override
  public void append(final LogEvent event) {
    // The request is built before submission so the background task holds only the finished
    // request, not the event.
    final HttpPost postRequest = buildPostRequest(event);
    executorService.submit(
        () -> {
          try {
            if (postRequest == null) {
              return;
            }
            // Closing the response releases its connection back to the shared client.
            httpClient.execute(postRequest).close();
          } catch (Exception exception) {
            // Failures while sending logs are ignored.
          }
        });
  }

  private HttpPost buildPostRequest(final LogEvent event) {
    try {
      HttpPost postRequest =
          new HttpPost(String.format("%s/logs/%s", LOGGER_HOST, event.getLevel()));

      JsonObject requestBody = buildRequestBaseBody();
      // getFormat sends the message's format string, so for a parameterized message the pattern is
      // sent rather than the filled-in text.
      requestBody.addProperty("message", event.getMessage().getFormat());

      if (event.getThrown() != null) {
        requestBody.addProperty(
            "error_message", event.getThrown().getMessage());
        requestBody.addProperty("error_type", event.getThrown().getClass().toString());
      }
      postRequest.setEntity(new StringEntity(requestBody.toString()));
      postRequest.setHeader("Content-Type", "application/json");
      return postRequest;
    } catch (Exception e) {
      // Any failure, including a missing platform bundle, yields null, which the submitted task
      // treats as nothing to send.
      return null;
    }
  }
}
