/*
 * Stores the active IConfig in a static field and applies its logging settings to the log4j root
 * logger. Binary and InlineCompletionService read CONFIG, so setConfig has to run before either is
 * used.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.interfaces.IConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class ConfigService {

  public static IConfig CONFIG;

  public static void setConfig(IConfig config) {
    CONFIG = config;
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    LoggerConfig root = context.getConfiguration().getRootLogger();
    // An unrecognised level name falls back to INFO.
    root.setLevel(Level.toLevel(config.getLogLevel(), Level.INFO));
    // An empty path leaves file logging off; otherwise a file appender is added, and updateLoggers
    // makes the running loggers pick up the change.
    if (!config.getLogFilePath().isEmpty()) {
      FileAppender file = FileAppender.newBuilder()
          .setName("file").withFileName(config.getLogFilePath()).build();
      file.start();
      root.addAppender(file, null, null);
    }
    context.updateLoggers();
  }
}
