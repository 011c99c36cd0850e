/*
 * Supplies this plugin's IConfig values to the shared API: fixed identifiers and flags, two icons
 * loaded once when the class initializes, and settings read from BelterioPreferences on every
 * call. Callers reach it through the single static instance returned by getInstance. The plugin
 * version comes from the OSGi bundle that contains Activator, and the server URL can be overridden
 * with the belterio.serverUrl system property.
 */
package com.belterio.eclipse.plugin;

import com.belterio.eclipse.plugin.preferences.BelterioPreferences;
import com.belterio.eclipse.shared.api.interfaces.IConfig;
import com.belterio.eclipse.shared.api.utils.Utils;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

public class Config implements IConfig {
  public static final String PLUGIN_ID = "com.belterio.eclipse";
  /**
   * Both images are created during class initialization, so the same Image objects are returned on
   * every call.
   */
  public static final Image BELTERIO_ICON =
      Utils.getImageByPath("/icons/belterio-icon-13px.png", PLUGIN_ID);
  public static final Image BELTERIO_DISABLED_ICON =
      Utils.getImageByPath("/icons/belterio-disabled-icon-13px.png", PLUGIN_ID);

  private static IConfig instance = new Config();

  public static IConfig getInstance() {
    return instance;
  }

  @Override
  public String getPluginId() {
    return PLUGIN_ID;
  }

  @Override
  public Image getBelterioIcon() {
    return BELTERIO_ICON;
  }

  @Override
  public Image getBelterioDisabledIcon() {
    return BELTERIO_DISABLED_ICON;
  }

  @Override
  public String getLogFilePath() {
    // Delegates on each call rather than caching, so a changed preference is seen by the next
    // caller.
    return BelterioPreferences.getLogFilePath();
  }

  @Override
  public String getLogLevel() {
    return BelterioPreferences.getLogLevel();
  }

  @Override
  public String getIgnoreSSLErrors() {
    return BelterioPreferences.getIgnoreSSLErrors();
  }

  @Override
  public Color getSuggestionColor() {
    return BelterioPreferences.getSuggestionColor();
  }

  @Override
  public String getPluginVersion() {
    return FrameworkUtil.getBundle(Activator.class).getVersion().toString();
  }

  @Override
  public String getCloudUrl() {
    return null;
  }

  @Override
  public String getServerUrl() {
    // The system property wins when set; otherwise the built-in host is returned.
    return System.getProperty("belterio.serverUrl", "https://update.codeassist.example");
  }

  @Override
  public boolean allowBinaryRun() {
    return true;
  }

  @Override
  public String getBundlesUrlPath() {
    return "/bundles";
  }

  @Override
  public boolean isSelfHosted() {
    return false;
  }
}
