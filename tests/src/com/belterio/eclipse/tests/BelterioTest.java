/*
 * Workbench UI tests that drive the plugin end to end against a helper binary. The tests write its
 * settings.json to set its answers, and read its record.txt to see what it was sent. Helpers pump
 * the SWT event loop while waiting, find widgets by walking the control tree, and open the
 * status-bar menu. Each wait gives up after thirty seconds, so a missing answer fails the test
 * instead of hanging it.
 */
package com.belterio.eclipse.tests;

import static org.junit.Assert.*;

import com.belterio.eclipse.plugin.Config;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;
import com.belterio.eclipse.shared.api.services.*;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.eclipse.core.resources.*;
import org.eclipse.jface.preference.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.*;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.*;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** Runs in the workbench; fragment.xml makes it the web browser. */
public class BelterioTest extends AbstractWorkbenchBrowserSupport implements IWebBrowser {

  /**
   * Static, so every instance the workbench creates adds URLs to one list.
   */
  static final List<String> opened = new ArrayList<>();
  /**
   * The same folder Binary downloads into for this plugin version, so settings.json lands next to
   * the executable.
   */
  final Path binary = Paths.get(System.getProperty("user.home"), ".belterio",
      Config.getInstance().getPluginVersion());
  final IPreferenceStore store = SharedPreferences.getPreferenceStore();

  void waitFor(BooleanSupplier condition) throws Exception {
    // Pumps UI events while waiting, so asyncExec work such as popups and suggestions can run on
    // this thread; it sleeps 20 ms only when the queue is empty.
    for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
      assertTrue(System.currentTimeMillis() < end);
      if (!Display.getCurrent().readAndDispatch()) {
        Thread.sleep(20);
      }
    }
  }

  <T> Stream<T> find(Control control, Class<T> type) {
    return Stream.concat(Stream.of(control).filter(type::isInstance).map(type::cast),
        control instanceof Composite ? Arrays.stream(((Composite) control).getChildren())
            .flatMap(child -> find(child, type)) : Stream.empty());
  }

  String read(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes());
    } catch (IOException e) {
      // An unreachable URL or a missing file reads as empty text, so waitFor keeps polling.
      return "";
    }
  }

  void stub(String settings) throws IOException {
    Files.writeString(Files.createDirectories(binary).resolve("settings.json"), settings);
  }

  CLabel item() {
    // String.valueOf turns a null label text into "null", so such labels are skipped instead of
    // throwing.
    return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)
        .filter(label -> String.valueOf(label.getText()).startsWith("Belterio")).findFirst().get();
  }

  MenuItem[] click() throws Exception {
    // A display filter catches the menu the click shows. Waiting for three items covers a menu
    // filled after it opens, and hiding it keeps it from blocking the next step.
    Menu[] shown = new Menu[1];
    Listener listener = event -> shown[0] = (Menu) event.widget;
    Display.getCurrent().addFilter(SWT.Show, listener);
    item().notifyListeners(SWT.MouseDown, new Event());
    waitFor(() -> shown[0] != null && shown[0].getItemCount() == 3);
    Display.getCurrent().removeFilter(SWT.Show, listener);
    shown[0].setVisible(false);
    return shown[0].getItems();
  }

  void type(StyledText text) {
    text.replaceTextRange(text.getCharCount(), 0, "\nbel");
    text.setCaretOffset(text.getCharCount());
  }

  public IWebBrowser createBrowser(int style, String id, String name, String tooltip) {
    return this;
  }

  public IWebBrowser createBrowser(String id) {
    return this;
  }

  public String getId() {
    return null;
  }

  public void openURL(URL url) {
    opened.add(url.toString());
  }

  public boolean close() {
    return true;
  }

  @Test
  public void statusBarNotificationsAndMenuFollowTheBinary() throws Exception {
    // The stub answers with service level Pro, hub and chat URLs, and one notification.
    stub("{\"serviceLevel\":\"Pro\",\"hubUrl\":\"http://h/\",\"chatUrl\":\"http://c/\","
        + "\"notifications\":[{\"id\":\"1\",\"message\":\"Hi there\"}]}");
    // A state disposed at once must keep its initial text, which is checked later.
    var disposed = new com.belterio.eclipse.plugin.statusbar.BelterioStatusBarState();
    disposed.dispose();
    waitFor(() -> item().getText().equals("Belterio Pro") && Arrays.stream(Display.getCurrent()
        .getShells()).anyMatch(s -> find(s, Label.class).anyMatch(l -> l.getText().startsWith("Hi"))));
    MenuItem[] items = click();
    // Selecting all three items opens hub and chat and snoozes, which switches the icon to the
    // disabled one.
    Arrays.stream(items).forEach(item -> item.notifyListeners(SWT.Selection, new Event()));
    waitFor(() -> opened.containsAll(List.of("http://h/", "http://c/"))
        && item().getImage() == Config.BELTERIO_DISABLED_ICON);
    assertEquals("Resume Belterio", (items = click())[2].getText());
    assertEquals("Belterio", disposed.getValue().text);
    items[2].notifyListeners(SWT.Selection, new Event());
    // Resuming and an empty stub answer must bring back the plain label and the normal icon.
    stub("{}");
    waitFor(() -> item().getText().equals("Belterio") && item().getImage() == Config.BELTERIO_ICON);
  }

  @Test
  public void preferencesAreSeededAndThePageSavesWhatConfigReturns() throws Exception {
    assertEquals("INFO", store.getDefaultString("logLevel"));
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        null, "com.belterio.eclipse.preferences", null, null);
    dialog.setBlockOnOpen(false);
    dialog.open();
    PreferencePage page = (PreferencePage) dialog.getSelectedPage();
    // Fills the first two text fields with the log path and level and ticks every checkbox; Config
    // must then return exactly those values.
    Iterator<Text> texts = find(page.getControl(), Text.class).iterator();
    texts.next().setText("/tmp/b.log");
    texts.next().setText("DEBUG");
    find(page.getControl(), Button.class).forEach(button -> button.setSelection(true));
    page.performOk();
    dialog.close();
    var config = Config.getInstance();
    assertEquals("/tmp/b.log DEBUG true", config.getLogFilePath() + " " + config.getLogLevel()
        + " " + config.getIgnoreSSLErrors());
  }

  @Test
  public void eventsReachTheGatewayAndTheLogFileAtItsLevel() throws Exception {
    String gateway = System.getProperty("belterio.loggerHost") + "/logs";
    waitFor(() -> read(gateway).contains("/logs/INFO {\"appName\":\"belterio-plugin-Eclipse\""));
    Path file = Files.createTempFile(null, null);
    store.setValue("logFilePath", file.toString());
    store.setValue("logLevel", "WARN");
    ConfigService.setConfig(Config.getInstance());
    // This is logged below WARN, so the file must start with the first error, "Failed 1".
    LogManager.getLogger(Config.class).info("below");
    // Open descriptors are counted before thirty errors and again two seconds later. Growth under
    // ten shows no descriptor is held per event.
    int open = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 30; i++) {
      LogManager.getLogger(Config.class).error("Failed {}", 1, new IllegalStateException("no"));
    }
    assertTrue(Files.readString(file).startsWith("Failed 1"));
    waitFor(() -> read(gateway).contains("\"message\":\"Failed {}\",\"error_message\":\"no\","
        + "\"error_type\":\"class java.lang.IllegalStateException\"}"));
    Thread.sleep(2000);
    assertTrue(new File("/proc/self/fd").list().length < open + 10);
  }

  @Test
  public void editorsReachTheBinaryAndGetSuggestionsUnlessSnoozed() throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
    project.create(null);
    project.open(null);
    project.getFile("a.txt").create(new ByteArrayInputStream("belterio_x".getBytes()), true, null);
    StyledText text = (StyledText) IDE.openEditor(PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getActivePage(), project.getFile("a.txt"))
        .getAdapter(Control.class);
    type(text);
    String record = binary.resolve("record.txt").toUri().toString();
    String folder = project.getLocation().toString();
    // Waits until the record holds the prefetch of a.txt and the project folder in rootPaths, and
    // a suggestion is set.
    waitFor(() -> read(record).contains(folder + "/a.txt\"") && read(record).contains(folder + "\"]")
        && text.getData(InlineCompletionService.SUGGESTION) != null);
    Event tab = new Event();
    tab.character = '\t';
    text.notifyListeners(SWT.KeyDown, tab);
    // Typing appended "\nbel", so accepting the suggestion "terio_x" makes the second line match
    // the first.
    assertEquals("belterio_x\nbelterio_x", text.getText());
    SnoozeService.getInstance().toggle();
    type(text);
    long end = System.currentTimeMillis() + 2000;
    waitFor(() -> System.currentTimeMillis() > end);
    SnoozeService.getInstance().toggle();
    // The caret move from typing cleared the old suggestion, so null here means none arrived while
    // snoozed.
    assertNull(text.getData(InlineCompletionService.SUGGESTION));
  }
}
