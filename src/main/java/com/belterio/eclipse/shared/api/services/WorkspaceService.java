/*
 * Sends the binary the location of every workspace project as "rootPaths". It does so once at
 * start and again after any change that adds a resource directly under the workspace root. Each
 * send is fire-and-forget.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;

public class WorkspaceService {

  private static final WorkspaceService instance = new WorkspaceService();

  public static WorkspaceService getInstance() {
    return instance;
  }

  public void start() {
    sendRootFolders();
    ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
      // Only additions directly under the root, which are projects, trigger a resend; edits inside
      // projects do not.
      if (event.getDelta().getAffectedChildren(IResourceDelta.ADDED).length > 0) {
        sendRootFolders();
      }
    }, IResourceChangeEvent.POST_CHANGE);
  }

  private void sendRootFolders() {
    JsonArray rootPaths = new JsonArray();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      rootPaths.add(project.getLocation().toString());
    }
    JsonObject request = new JsonObject();
    request.add("rootPaths", rootPaths);
    Binary.getInstance().send("workspace", request);
  }
}
