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
  private final Optional<String> chatUrl;

  private BelterioPlugin(Bundle bundle, Optional<String> chatUrl) {
    this.bundle = bundle;
    this.chatUrl = chatUrl;
  }

  /** Makes the instance; its chat page is the one that chatUrl names, else the binary's. */
  public static void initializeChat(Bundle bundle, boolean openChat, Optional<String> chatUrl) {
    instance = new BelterioPlugin(bundle, chatUrl);
    if (openChat) {
      instance.openChat();
    }
  }

  public static BelterioPlugin getInstance() {
    return instance;
  }

  public void openHub() {
    open("hub");
  }

  public void openChat() {
    chatUrl.ifPresentOrElse(url -> browse("chat", url), () -> open("chat"));
  }

  public void toggleSnooze() {
    SnoozeService.getInstance().toggle();
  }

  private void open(String page) {
    Binary.getInstance().send(page, new JsonObject())
        .thenAccept(answer -> browse(page, answer.get("url").getAsString()));
  }

  private void browse(String page, String url) {
    Display.getDefault().asyncExec(() -> {
      try {
        PlatformUI.getWorkbench().getBrowserSupport()
            .createBrowser(bundle.getSymbolicName() + "." + page).openURL(new URL(url));
      } catch (Exception e) {
        LogManager.getLogger(BelterioPlugin.class).error("Opening the {} page failed", page, e);
      }
    });
  }
}
