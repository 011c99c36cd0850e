package com.belterio.eclipse.tests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/** The workbench's web browser in the tests: it records the pages that it is asked to open. */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

  static final List<String> opened = new CopyOnWriteArrayList<>();

  @Override
  public IWebBrowser createBrowser(String browserId) {
    return createBrowser(0, browserId, null, null);
  }

  @Override
  public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
    return new IWebBrowser() {
      public String getId() {
        return browserId;
      }

      public void openURL(java.net.URL url) {
        opened.add(url.toString());
      }

      public boolean close() {
        return true;
      }
    };
  }
}
