package com.belterio.eclipse.shared.api.utils;

import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

public class Utils {

  public static Image getImageByPath(String path, String pluginId) {
    return ResourceLocator.imageDescriptorFromBundle(pluginId, path)
        .map(ImageDescriptor::createImage).orElse(null);
  }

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
