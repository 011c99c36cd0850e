/*
 * Runs once at Eclipse workbench early startup and starts the shared services one after another on
 * that thread. The order is capabilities, chat initialization for this plugin's bundle, binary
 * state, inline completion subscription, binary notifications, prefetch, then workspace.
 */
package com.belterio.eclipse.plugin;

import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.services.BinaryNotificationsService;
import com.belterio.eclipse.shared.api.services.BinaryStateService;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;
import com.belterio.eclipse.shared.api.services.InlineCompletionService;
import com.belterio.eclipse.shared.api.services.PrefetchService;
import com.belterio.eclipse.shared.api.services.WorkspaceService;

import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

  @Override
  public void earlyStartup() {
    CapabilitiesService.getInstance().start();
    // The bundle is looked up by PLUGIN_ID, so it must match the plugin's bundle symbolic name.
    BelterioPlugin.initializeChat(Platform.getBundle(Config.PLUGIN_ID), false, Optional.empty());
    BinaryStateService.getInstance().start();
    InlineCompletionService.getInstance().subscribe();
    BinaryNotificationsService.getInstance().start();
    PrefetchService.getInstance().start();
    WorkspaceService.getInstance().start();
  }
}
