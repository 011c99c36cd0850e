/*
 * Eclipse bundle activator. On start it logs, runs the superclass start, seeds the preference
 * defaults and then hands the plugin's Config singleton to ConfigService for shared code. Stop
 * only calls the superclass.
 */
package com.belterio.eclipse.plugin;

import com.belterio.eclipse.plugin.preferences.BelterioPreferences;
import com.belterio.eclipse.shared.api.services.ConfigService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	static Logger logger = LogManager.getLogger(Activator.class);

	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		logger.info("Belterio plugin is running");
		super.start(context);
		// Defaults are set before the config is published.
		BelterioPreferences.initializeDefaults();
		ConfigService.setConfig(Config.getInstance());
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		//do nothing
	}

}
