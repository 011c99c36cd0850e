/*
 * Polls the binary for notifications and shows each one as a popup titled Belterio, once per id
 * for the life of this service.
 */
package com.belterio.eclipse.shared.api.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.notifications.NotificationPopup;
import org.eclipse.swt.widgets.Display;

public class BinaryNotificationsService extends BinaryPollingService<JsonObject> {

  private static final BinaryNotificationsService instance = new BinaryNotificationsService();
  private final Set<String> shown = new HashSet<>();

  private BinaryNotificationsService() {
    super("notifications", JsonObject.class);
    subscribe(answer -> {
      for (JsonElement notification : answer.getAsJsonArray("notifications")) {
        String message = notification.getAsJsonObject().get("message").getAsString();
        // Set.add returns false for an id already seen, so a notification repeated in every
        // two-second poll pops up only the first time.
        if (shown.add(notification.getAsJsonObject().get("id").getAsString())) {
          Display.getDefault().asyncExec(() -> NotificationPopup.forDisplay(Display.getDefault())
              .title("Belterio", false).text(message).open());
        }
      }
    });
  }

  public static BinaryNotificationsService getInstance() {
    return instance;
  }
}
