/*
 * UI helpers for loading a plugin image and for running a callback on every editor.
 */
package com.belterio.eclipse.shared.api.utils;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Utils {

  public static Image getImageByPath(String path, String pluginId) {
    return AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path).createImage();
  }

  /**
   * Calls consumer for each editor now open in the first window's active page and for each opened
   * later. The listener is added before existing editors are replayed, and all of it runs in a UI
   * task. So the consumer runs on the UI thread and may touch widgets.
   */
  public static void onEachEditor(Consumer<IEditorPart> consumer) {
    IPartListener2 listener = new IPartListener2() {
      public void partOpened(IWorkbenchPartReference reference) {
        if (reference.getPart(false) instanceof IEditorPart) {
          consumer.accept((IEditorPart) reference.getPart(false));
        }
      }
    };
    Display.getDefault().asyncExec(() -> {
      IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
      page.addPartListener(listener);
      for (IEditorReference reference : page.getEditorReferences()) {
        listener.partOpened(reference);
      }
    });
  }
}
