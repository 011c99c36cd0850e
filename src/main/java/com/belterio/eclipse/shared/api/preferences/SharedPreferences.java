/*
 * Wraps one instance-scope preference store named after this bundle. Its static getters read the
 * store on every call, so saved changes show up without a restart. initializeDefaults supplies a
 * logLevel of INFO and a grey suggestion colour.
 */
package com.belterio.eclipse.shared.api.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.FrameworkUtil;

public class SharedPreferences {

  private static final IPreferenceStore store = new ScopedPreferenceStore(
      InstanceScope.INSTANCE, FrameworkUtil.getBundle(SharedPreferences.class).getSymbolicName());

  public static IPreferenceStore getPreferenceStore() {
    return store;
  }

  public static void initializeDefaults() {
    store.setDefault("logLevel", "INFO");
    PreferenceConverter.setDefault(store, "suggestionColor", new RGB(128, 128, 128));
  }

  public static String getLogFilePath() {
    return store.getString("logFilePath");
  }

  public static String getLogLevel() {
    return store.getString("logLevel");
  }

  public static String getIgnoreSSLErrors() {
    // An unset boolean reads as false, so this yields the text "false" or "true".
    return String.valueOf(store.getBoolean("ignoreSSLErrors"));
  }

  public static Color getSuggestionColor() {
    // Each call creates a new Color from the stored RGB, which is 128,128,128 unless changed.
    return new Color(PreferenceConverter.getColor(store, "suggestionColor"));
  }
}
