package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/** Hands the workspace's root folders to the binary at start and whenever a project is added. */
public class WorkspaceService {

  private static final WorkspaceService instance = new WorkspaceService();

  public static WorkspaceService getInstance() {
    return instance;
  }

  public void start() {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    sendRootFolders(workspace);
    workspace.addResourceChangeListener(event -> {
      if (event.getDelta().getAffectedChildren(IResourceDelta.ADDED).length > 0) {
        sendRootFolders(workspace);
      }
    }, IResourceChangeEvent.POST_CHANGE);
  }

  private void sendRootFolders(IWorkspace workspace) {
    JsonArray rootPaths = new JsonArray();
    for (IProject project : workspace.getRoot().getProjects()) {
      rootPaths.add(project.getLocation().toOSString());
    }
    JsonObject request = new JsonObject();
    request.add("rootPaths", rootPaths);
    Binary.getInstance().send("workspace", request);
  }
}
