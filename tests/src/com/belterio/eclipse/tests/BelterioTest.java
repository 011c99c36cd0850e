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
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.eclipse.core.resources.*;
import org.eclipse.jface.preference.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.*;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** Runs in the workbench that started the plug-in, with the stand-ins of stubs/. */
public class BelterioTest {

  static final Path BINARY = Paths.get(System.getProperty("user.home"), ".belterio",
      Config.getInstance().getPluginVersion());
  final IPreferenceStore store = BelterioPreferences.getPreferenceStore();

  static void waitFor(BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("Timed out", System.currentTimeMillis() < deadline);
      if (!Display.getCurrent().readAndDispatch()) {
        Thread.sleep(20);
      }
    }
  }

  static <T> Stream<T> find(Control control, Class<T> type) {
    Stream<T> found = type.isInstance(control) ? Stream.of(type.cast(control)) : Stream.empty();
    return control instanceof Composite ? Stream.concat(found, Arrays.stream(
        ((Composite) control).getChildren()).flatMap(child -> find(child, type))) : found;
  }

  static String read(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes());
    } catch (IOException e) {
      return "";
    }
  }

  static void stub(String settings) throws IOException {
    Files.writeString(Files.createDirectories(BINARY).resolve("settings.json"), settings);
  }

  static CLabel item() {
    return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)
        .filter(label -> String.valueOf(label.getText()).startsWith("Belterio")).findFirst().get();
  }

  static MenuItem[] click() throws Exception {
    List<Menu> shown = new ArrayList<>();
    Listener listener = event -> shown.add((Menu) event.widget);
    Display.getCurrent().addFilter(SWT.Show, listener);
    item().notifyListeners(SWT.MouseDown, new Event());
    waitFor(() -> shown.size() > 0 && shown.get(0).getItemCount() > 0);
    Display.getCurrent().removeFilter(SWT.Show, listener);
    shown.get(0).setVisible(false);
    return shown.get(0).getItems();
  }

  static StyledText type(String project) throws Exception {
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
    waitFor(() -> RecordingBrowserSupport.opened.containsAll(List.of("http://h/", "http://c/")));
    waitFor(() -> item().getImage() == Config.BELTERIO_DISABLED_ICON);
    items = click();
    assertEquals("Open Hub Open Chat Resume Belterio",
        items[0].getText() + " " + items[1].getText() + " " + items[2].getText());
    items[2].notifyListeners(SWT.Selection, new Event());
    waitFor(() -> item().getImage() == Config.BELTERIO_ICON);
    stub("{}");
    waitFor(() -> item().getText().equals("Belterio"));
  }

  @Test
  public void preferencePageSavesWhatConfigReturns() throws Exception {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        null, "com.belterio.eclipse.preferences", null, null);
    dialog.setBlockOnOpen(false);
    dialog.open();
    Control page = ((PreferencePage) dialog.getSelectedPage()).getControl();
    Iterator<Text> texts = find(page, Text.class).iterator();
    texts.next().setText("/tmp/b.log");
    texts.next().setText("DEBUG");
    find(page, Button.class).forEach(button -> button.setSelection(true));
    find(dialog.getShell(), Button.class).filter(b -> b.getText().equals("Apply and Close"))
        .findFirst().get().notifyListeners(SWT.Selection, new Event());
    Config config = (Config) Config.getInstance();
    assertEquals("/tmp/b.log DEBUG true", config.getLogFilePath() + " " + config.getLogLevel()
        + " " + config.getIgnoreSSLErrors());
    List.of("logFilePath", "logLevel", "ignoreSSLErrors").forEach(store::setToDefault);
  }

  @Test
  public void eventsReachTheGatewayAndTheLogFileAtItsLevel() throws Exception {
    String gateway = System.getProperty("belterio.loggerHost") + "/logs";
    waitFor(() -> read(gateway).contains("/logs/INFO {\"appName\":\"belterio-plugin-Eclipse\""));
    Path file = Files.createTempFile("belterio", ".log");
    store.setValue("logFilePath", file.toString());
    store.setValue("logLevel", "WARN");
    ConfigService.setConfig(Config.getInstance());
    LogManager.getLogger(Activator.class).info("below");
    LogManager.getLogger(Activator.class).error("Failed {}", 1, new IllegalStateException("no"));
    store.setToDefault("logFilePath");
    store.setToDefault("logLevel");
    ConfigService.setConfig(Config.getInstance());
    waitFor(() -> read(gateway).contains("\"message\":\"Failed {}\",\"error_message\":\"no\","
        + "\"error_type\":\"class java.lang.IllegalStateException\"}"));
    assertTrue(Files.readString(file).startsWith("Failed 1"));
  }

  @Test
  public void editorsReachTheBinaryAndGetSuggestionsUnlessSnoozed() throws Exception {
    StyledText text = type("inline");
    String folder = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/inline";
    String record = BINARY.resolve("record.txt").toUri().toString();
    waitFor(() -> read(record).contains(folder + "/a.txt\",\"request\":\"prefetch")
        && read(record).matches("(?s).*\"" + folder + "\"[^]]*],\"request\":\"workspace.*"));
    waitFor(() -> text.getData(InlineCompletionService.SUGGESTION) != null);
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
        .flatMap(shell -> find(shell, Label.class))
        .anyMatch(label -> label.getText().equals("Hi from the binary")));
  }
}
