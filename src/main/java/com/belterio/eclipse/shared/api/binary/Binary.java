/*
 * Talks to a local helper executable over its standard streams, sending one JSON request per line
 * and reading one JSON answer per line. request is synchronized so each write is paired with the
 * next line read. send runs request on the common pool and returns a future. The process starts
 * lazily on first use or after it has died. The executable is downloaded once per plugin version
 * into the user's home directory.
 */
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
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

public class Binary {

  private static final Binary instance = new Binary();
  private Process process;
  private BufferedReader answers;

  public static Binary getInstance() {
    return instance;
  }

  public CompletableFuture<JsonObject> send(String name, JsonObject request) {
    return CompletableFuture.supplyAsync(() -> request(name, request, JsonObject.class));
  }

  public synchronized <T> T request(String name, JsonObject request, Class<T> answerType) {
    try {
      // Checking liveness here means a process that has exited is replaced on the next request
      // rather than failing every later call.
      if (process == null || !process.isAlive()) {
        start(ConfigService.CONFIG);
      }
      // The request name travels inside the object itself, under "request", so the caller's object
      // is modified.
      request.addProperty("request", name);
      process.getOutputStream().write((request + "\n").getBytes("UTF-8"));
      process.getOutputStream().flush();
      return new Gson().fromJson(answers.readLine(), answerType);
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
      try (InputStream in = new URL(
          config.getServerUrl() + config.getBundlesUrlPath() + "/belterio").openStream()) {
        Files.copy(in, path);
      }
      path.toFile().setExecutable(true);
    }
    process = new ProcessBuilder(path.toString(), "--ignore-ssl-errors=" + config.getIgnoreSSLErrors())
        .directory(path.getParent().toFile()).start();
    answers = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
  }
}
