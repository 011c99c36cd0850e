/*
 * Holds the plugin's single instance around its OSGi bundle and turns menu actions into binary
 * requests. getInstance returns null until initializeChat has run, so initializeChat must be
 * called before any action is used.
 */
package com.belterio.eclipse.shared.api;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.belterio.eclipse.shared.api.services.SnoozeService;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class BelterioPlugin {

  private static BelterioPlugin instance;
  private final Bundle bundle;

  private BelterioPlugin(Bundle bundle) {
    this.bundle = bundle;
  }

  /** Chat opens from the menu only, at the binary's page. */
  public static void initializeChat(Bundle bundle, boolean openChat, Optional<String> chatUrl) {
    instance = new BelterioPlugin(bundle);
  }

  public static BelterioPlugin getInstance() {
    return instance;
  }

  public void openHub() {
    open("hub");
  }

  public void openChat() {
    open("chat");
  }

  public void toggleSnooze() {
    SnoozeService.getInstance().toggle();
  }

  /**
   * Sends the page name as the request with an empty body, then opens the answer's "url" field on
   * the UI thread in a browser whose id is the bundle's symbolic name plus the page, e.g. "x.chat"
   * for bundle x.
   */
  private void open(String page) {
    Binary.getInstance().send(page, new JsonObject()).thenAccept(answer -> Display.getDefault()
        .asyncExec(() -> {
          // A missing "url" field, a malformed URL or a browser error is logged rather than thrown
          // out of the UI task.
          try {
            PlatformUI.getWorkbench().getBrowserSupport()
                .createBrowser(bundle.getSymbolicName() + "." + page)
                .openURL(new URL(answer.get("url").getAsString()));
          } catch (Exception e) {
            LogManager.getLogger(BelterioPlugin.class).error("Opening the {} page failed", page, e);
          }
        }));
  }
}
