package com.belterio.eclipse.tests;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.ui.browser.*;

/** The workbench's web browser in the tests and the started IDE: it records the pages to open. */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

  static final List<String> opened = new CopyOnWriteArrayList<>();

  public IWebBrowser createBrowser(int style, String id, String name, String tooltip) {
    return createBrowser(id);
  }

  public IWebBrowser createBrowser(String id) {
    return new IWebBrowser() {
      public String getId() {
        return id;
      }

      public void openURL(URL url) {
        opened.add(url.toString());
      }

      public boolean close() {
        return true;
      }
    };
  }
}
