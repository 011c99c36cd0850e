/*
 * Settings the shared code reads through ConfigService.CONFIG: logging setup, editor colour and
 * icons, and where the helper binary comes from and whether it may run.
 */
package com.belterio.eclipse.shared.api.interfaces;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public interface IConfig {
  String getPluginId();

  Image getBelterioIcon();

  Image getBelterioDisabledIcon();

  String getLogFilePath();

  String getLogLevel();

  String getIgnoreSSLErrors();

  Color getSuggestionColor();

  String getPluginVersion();

  String getCloudUrl();

  String getServerUrl();

  boolean allowBinaryRun();

  String getBundlesUrlPath();

  boolean isSelfHosted();
}
