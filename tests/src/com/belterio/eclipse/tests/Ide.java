package com.belterio.eclipse.tests;

import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;

/** Not a test: the README's start command keeps the workbench open with it. */
public class Ide {

  @org.junit.Test
  public void run() {
    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    while (!shell.isDisposed()) {
      if (!Display.getCurrent().readAndDispatch()) {
        Display.getCurrent().sleep();
      }
    }
  }
}
