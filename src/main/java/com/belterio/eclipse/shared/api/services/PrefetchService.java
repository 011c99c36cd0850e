/*
 * For each editor already open or opened later, sends the binary a "prefetch" request naming the
 * file's file-system path, without waiting for an answer.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.belterio.eclipse.shared.api.utils.Utils;
import com.google.gson.JsonObject;

import org.eclipse.core.resources.IFile;

public class PrefetchService {

  private static final PrefetchService instance = new PrefetchService();

  public static PrefetchService getInstance() {
    return instance;
  }

  public void start() {
    Utils.onEachEditor(editor -> {
      IFile file = editor.getEditorInput().getAdapter(IFile.class);
      // Inputs that are not workspace files, or have no local location, are skipped.
      if (file != null && file.getLocation() != null) {
        JsonObject request = new JsonObject();
        request.addProperty("filename", file.getLocation().toString());
        Binary.getInstance().send("prefetch", request);
      }
    });
  }
}
