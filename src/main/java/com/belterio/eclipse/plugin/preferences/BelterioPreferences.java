/*
 * Gives this plugin its own name for SharedPreferences, adding nothing to it.
 */
package com.belterio.eclipse.plugin.preferences;

import com.belterio.eclipse.shared.api.preferences.SharedPreferences;

public class BelterioPreferences extends SharedPreferences {
}
