package com.belterio.eclipse.tests;

import static org.junit.Assert.*;

import com.belterio.eclipse.plugin.*;
import com.belterio.eclipse.plugin.preferences.BelterioPreferences;
import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.services.*;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.junit.*;

/**
 * Runs in the workbench that started the plug-in, with the stand-ins of stubs/. Through the test
 * bundle's plugin.xml it is also the workbench's web browser, which records the pages to open.
 */
public class BelterioTest extends AbstractWorkbenchBrowserSupport implements IWebBrowser {

  static final List<String> opened = new CopyOnWriteArrayList<>();

  final Path binary = Paths.get(System.getProperty("user.home"), ".belterio",
      Config.getInstance().getPluginVersion());
  final IPreferenceStore store = BelterioPreferences.getPreferenceStore();
  final String gateway = System.getProperty("belterio.loggerHost") + "/logs";

  void waitFor(BooleanSupplier condition) throws Exception {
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
      return "";
    }
  }

  void stub(String settings) throws IOException {
    Files.writeString(Files.createDirectories(binary).resolve("settings.json"), settings);
  }

  CLabel item() {
    return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)
        .filter(label -> String.valueOf(label.getText()).startsWith("Belterio")).findFirst().get();
  }

  MenuItem[] click() throws Exception {
    Menu[] shown = new Menu[1];
    Listener listener = event -> shown[0] = (Menu) event.widget;
    Display.getCurrent().addFilter(SWT.Show, listener);
    item().notifyListeners(SWT.MouseDown, new Event());
    waitFor(() -> shown[0] != null && shown[0].getItemCount() == 3);
    Display.getCurrent().removeFilter(SWT.Show, listener);
    shown[0].setVisible(false);
    return shown[0].getItems();
  }

  StyledText type(String project) throws Exception {
    IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(project).getFile("a.txt");
    file.getProject().create(null);
    file.getProject().open(null);
    file.create(new ByteArrayInputStream("belterio_completion\n".getBytes()), true, null);
    StyledText text = (StyledText) IDE.openEditor(PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getActivePage(), file).getAdapter(Control.class);
    text.replaceTextRange(text.getCharCount(), 0, "bel");
    text.setCaretOffset(text.getCharCount());
    return text;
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

  /** Not a test: the README's start command runs it to keep the workbench open till it closes. */
  @Test
  public void ide() {
    Assume.assumeNotNull(System.getenv("BELTERIO_IDE"));
    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    while (!shell.isDisposed()) {
      if (!Display.getCurrent().readAndDispatch()) {
        Display.getCurrent().sleep();
      }
    }
  }

  @Test
  public void workbenchActivatesThePlugin() {
    assertSame(Config.getInstance(), ConfigService.CONFIG);
    assertEquals("INFO", store.getDefaultString("logLevel"));
  }

  @Test
  public void statusBarMenuOpensThePagesAndSnoozes() throws Exception {
    stub("{\"serviceLevel\": \"Pro\", \"hubUrl\": \"http://h/\", \"chatUrl\": \"http://c/\"}");
    waitFor(() -> item().getText().equals("Belterio Pro"));
    MenuItem[] items = click();
    assertEquals("Snooze Belterio (1h)", items[2].getText());
    Arrays.stream(items).forEach(item -> item.notifyListeners(SWT.Selection, new Event()));
    waitFor(() -> opened.equals(List.of("http://h/", "http://c/"))
        && item().getImage() == Config.BELTERIO_DISABLED_ICON);
    assertEquals("Resume Belterio", (items = click())[2].getText());
    items[2].notifyListeners(SWT.Selection, new Event());
    stub("{}");
    waitFor(() -> item().getText().equals("Belterio") && item().getImage() == Config.BELTERIO_ICON);
  }

  @Test
  public void preferencePageSavesWhatConfigReturns() throws Exception {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        null, "com.belterio.eclipse.preferences", null, null);
    dialog.setBlockOnOpen(false);
    dialog.open();
    PreferencePage page = (PreferencePage) dialog.getSelectedPage();
    Iterator<Text> texts = find(page.getControl(), Text.class).iterator();
    texts.next().setText("/tmp/b.log");
    texts.next().setText("DEBUG");
    find(page.getControl(), Button.class).forEach(button -> button.setSelection(true));
    page.performOk();
    dialog.close();
    Config config = (Config) Config.getInstance();
    assertEquals("/tmp/b.log DEBUG true", config.getLogFilePath() + " " + config.getLogLevel()
        + " " + config.getIgnoreSSLErrors());
    List.of("logFilePath", "logLevel", "ignoreSSLErrors").forEach(store::setToDefault);
  }

  @Test
  public void eventsReachTheGatewayAndTheLogFileAtItsLevel() throws Exception {
    waitFor(() -> read(gateway).contains("/logs/INFO {\"appName\":\"belterio-plugin-Eclipse\""));
    Path file = Files.createTempFile(null, null);
    store.setValue("logFilePath", file.toString());
    store.setValue("logLevel", "WARN");
    ConfigService.setConfig(Config.getInstance());
    LogManager.getLogger(Activator.class).info("below");
    LogManager.getLogger(Activator.class).error("Failed {}", 1, new IllegalStateException("no"));
    store.setToDefault("logFilePath");
    store.setToDefault("logLevel");
    ConfigService.setConfig(Config.getInstance());
    assertTrue(Files.readString(file).startsWith("Failed 1"));
    waitFor(() -> read(gateway).contains("\"message\":\"Failed {}\",\"error_message\":\"no\","
        + "\"error_type\":\"class java.lang.IllegalStateException\"}"));
  }

  @Test
  public void editorsReachTheBinaryAndGetSuggestionsUnlessSnoozed() throws Exception {
    StyledText text = type("inline");
    String folder = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/inline";
    String record = binary.resolve("record.txt").toUri().toString();
    waitFor(() -> read(record).contains(folder + "/a.txt\",\"request\":\"prefetch")
        && read(record).matches("(?s).*\"" + folder + "\"[^]]*],\"request\":\"workspace.*")
        && text.getData(InlineCompletionService.SUGGESTION) != null);
    Event tab = new Event();
    tab.character = '\t';
    text.notifyListeners(SWT.KeyDown, tab);
    assertEquals("belterio_completion\nbelterio_completion", text.getText());
    BelterioPlugin.getInstance().toggleSnooze();
    StyledText snoozed = type("snoozed");
    long end = System.currentTimeMillis() + 2000;
    waitFor(() -> System.currentTimeMillis() > end);
    BelterioPlugin.getInstance().toggleSnooze();
    assertNull(snoozed.getData(InlineCompletionService.SUGGESTION));
  }

  @Test
  public void binaryNotificationIsShown() throws Exception {
    stub("{\"notifications\": [{\"id\": \"1\", \"message\": \"Hi from the binary\"}]}");
    waitFor(() -> Arrays.stream(Display.getCurrent().getShells())
        .anyMatch(shell -> find(shell, Label.class).anyMatch(l -> l.getText().startsWith("Hi from"))));
  }
}
