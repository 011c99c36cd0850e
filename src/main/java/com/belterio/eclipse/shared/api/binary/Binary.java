package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.interfaces.IConfig;
import com.belterio.eclipse.shared.api.services.ConfigService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

/**
 * Starts the binary and asks it things: a JSON request a line on its standard input, a JSON answer
 * a line on its standard output. It runs only where the config allows it, and is fetched from the
 * update server when it is not yet on disk.
 */
public class Binary {

  private static final Binary instance = new Binary();
  private Process process;
  private BufferedReader answers;

  public static Binary getInstance() {
    return instance;
  }

  /** Asks on another thread, so that the caller never waits. */
  public CompletableFuture<JsonObject> send(String name, JsonObject request) {
    return CompletableFuture.supplyAsync(() -> request(name, request, JsonObject.class));
  }

  public synchronized <T> T request(String name, JsonObject request, Class<T> answerType) {
    try {
      if (process == null || !process.isAlive()) {
        start(ConfigService.CONFIG);
      }
      request.addProperty("request", name);
      process.getOutputStream().write((request + "\n").getBytes("UTF-8"));
      process.getOutputStream().flush();
      String answer = answers.readLine();
      if (answer == null) {
        throw new IOException("The binary stopped");
      }
      return new Gson().fromJson(answer, answerType);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void start(IConfig config) throws IOException {
    if (!config.allowBinaryRun()) {
      throw new IOException("The binary may not run");
    }
    Path path = Paths.get(
        System.getProperty("user.home"), ".belterio", config.getPluginVersion(), "belterio");
    if (!Files.exists(path)) {
      Files.createDirectories(path.getParent());
      Path download = Files.createTempFile(path.getParent(), "belterio", null);
      URL url = new URL(config.getServerUrl() + config.getBundlesUrlPath() + "/belterio");
      try (InputStream in = url.openStream()) {
        Files.copy(in, download, StandardCopyOption.REPLACE_EXISTING);
      }
      download.toFile().setExecutable(true);
      Files.move(download, path);
    }
    process = new ProcessBuilder(
            path.toString(), "--ignore-ssl-errors=" + config.getIgnoreSSLErrors())
        .directory(path.getParent().toFile())
        .redirectError(Redirect.INHERIT)
        .start();
    answers = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
  }
}
