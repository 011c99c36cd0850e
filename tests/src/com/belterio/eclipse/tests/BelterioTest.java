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
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.*;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Runs in the workbench that started the plug-in, with the stand-ins of stubs/. */
public class BelterioTest {

  private final IPreferenceStore store = BelterioPreferences.getPreferenceStore();

  private static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
      if (!Display.getCurrent().readAndDispatch()) {
        Thread.sleep(20);
      }
    }
  }

  private static <T> Stream<T> find(Control control, Class<T> type) {
    Stream<T> found = type.isInstance(control) ? Stream.of(type.cast(control)) : Stream.empty();
    return control instanceof Composite ? Stream.concat(found, Arrays.stream(
        ((Composite) control).getChildren()).flatMap(child -> find(child, type))) : found;
  }

  private static String read(String file) {
    try (InputStream in = file.startsWith("http") ? new URL(file).openStream()
        : new FileInputStream(Paths.get(System.getProperty("user.home"), ".belterio",
            Config.getInstance().getPluginVersion(), file).toFile())) {
      return new String(in.readAllBytes());
    } catch (IOException e) {
      return "";
    }
  }

  /** Gives the binary stand-in its settings, which it reads at each request. */
  private static void stub(String settings) throws IOException {
    Path folder = Paths.get(System.getProperty("user.home"), ".belterio",
        Config.getInstance().getPluginVersion());
    Files.createDirectories(folder);
    Files.writeString(folder.resolve("settings.json"), settings);
  }

  private static CLabel item() {
    return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)
        .filter(label -> String.valueOf(label.getText()).startsWith("Belterio")).findFirst().get();
  }

  private static List<MenuItem> click() throws Exception {
    List<Menu> shown = new ArrayList<>();
    Listener listener = event -> shown.add((Menu) event.widget);
    Display.getCurrent().addFilter(SWT.Show, listener);
    item().notifyListeners(SWT.MouseDown, new Event());
    waitFor("the menu", () -> shown.size() > 0 && shown.get(0).getItemCount() > 0);
    Display.getCurrent().removeFilter(SWT.Show, listener);
    shown.get(0).setVisible(false);
    return Arrays.asList(shown.get(0).getItems());
  }

  private static void choose(int item) throws Exception {
    click().get(item).notifyListeners(SWT.Selection, new Event());
  }

  private static StyledText openEditor(String project, String content) throws Exception {
    IProject created = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
    created.create(null);
    created.open(null);
    created.getFile("words.txt").create(new ByteArrayInputStream(content.getBytes()), true, null);
    return (StyledText) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getActivePage(), created.getFile("words.txt")).getAdapter(Control.class);
  }

  private static void type(StyledText text) {
    text.replaceTextRange(text.getCharCount(), 0, "bel");
    text.setCaretOffset(text.getCharCount());
  }

  @Test
  public void workbenchActivatesThePlugin() {
    assertEquals(Bundle.ACTIVE, Platform.getBundle(Config.PLUGIN_ID).getState());
    assertSame(Config.getInstance(), ConfigService.CONFIG);
    assertEquals("INFO", store.getDefaultString("logLevel"));
  }

  @Test
  public void statusBarShowsTheServiceLevel() throws Exception {
    stub("{\"serviceLevel\": \"Business\"}");
    waitFor("the service level", () -> item().getText().equals("Belterio Business"));
    stub("{}");
    waitFor("no service level", () -> item().getText().equals("Belterio"));
  }

  @Test
  public void menuSnoozesAndResumes() throws Exception {
    stub("{\"serviceLevel\": \"Pro\"}");
    waitFor("the state", () -> item().getText().equals("Belterio Pro"));
    assertEquals("Open Hub Open Chat Snooze Belterio (1h)", String.join(" ",
        click().stream().map(MenuItem::getText).toArray(String[]::new)));
    choose(2);
    waitFor("the disabled icon", () -> item().getImage() == Config.BELTERIO_DISABLED_ICON);
    assertEquals("Resume Belterio", click().get(2).getText());
    choose(2);
    waitFor("the icon", () -> item().getImage() == Config.BELTERIO_ICON);
    assertEquals("Snooze Belterio (1h)", click().get(2).getText());
  }

  @Test
  public void hubAndChatOpenTheBinarysPages() throws Exception {
    stub("{\"hubUrl\": \"http://localhost/h\", \"chatUrl\": \"http://localhost/c\"}");
    choose(0);
    choose(1);
    waitFor("the pages", () -> RecordingBrowserSupport.opened.containsAll(
        Arrays.asList("http://localhost/h", "http://localhost/c")));
  }

  @Test
  public void preferencePageSavesWhatConfigReturns() throws Exception {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        null, "com.belterio.eclipse.preferences", null, null);
    dialog.setBlockOnOpen(false);
    dialog.open();
    Control page = ((PreferencePage) dialog.getSelectedPage()).getControl();
    Iterator<Text> texts = find(page, Text.class).iterator();
    texts.next().setText("/tmp/belterio.log");
    texts.next().setText("DEBUG");
    find(page, Button.class).forEach(button -> button.setSelection(true));
    find(dialog.getShell(), Button.class).filter(b -> b.getText().equals("Apply and Close"))
        .findFirst().get().notifyListeners(SWT.Selection, new Event());
    assertEquals("/tmp/belterio.log DEBUG true", Config.getInstance().getLogFilePath() + " "
        + Config.getInstance().getLogLevel() + " " + Config.getInstance().getIgnoreSSLErrors());
    Arrays.asList("logFilePath", "logLevel", "ignoreSSLErrors").forEach(store::setToDefault);
  }

  @Test
  public void eventsReachTheLogGateway() throws Exception {
    String gateway = System.getProperty("belterio.loggerHost") + "/logs";
    waitFor("the start", () -> read(gateway).contains(
        "/logs/INFO {\"appName\":\"belterio-plugin-Eclipse\""));
    LogManager.getLogger(Activator.class).error("Failed {}", 1, new IllegalStateException("no"));
    waitFor("the error", () -> read(gateway).contains("\"message\":\"Failed {}\",\"error_message\""
        + ":\"no\",\"error_type\":\"class java.lang.IllegalStateException\"}"));
  }

  @Test
  public void logFileTakesEventsAtTheLevelSet() throws Exception {
    Path file = Files.createTempFile("belterio", ".log");
    store.setValue("logFilePath", file.toString());
    store.setValue("logLevel", "WARN");
    ConfigService.setConfig(Config.getInstance());
    LogManager.getLogger(Activator.class).info("below");
    LogManager.getLogger(Activator.class).warn("at the level");
    store.setToDefault("logFilePath");
    store.setToDefault("logLevel");
    ConfigService.setConfig(Config.getInstance());
    assertTrue(Files.readString(file).matches("(?s)[^\\n]*at the level\\s*"));
  }

  @Test
  public void suggestionIsDrawnAndTabInsertsIt() throws Exception {
    StyledText text = openEditor("inline", "belterio_completion\n");
    type(text);
    waitFor("a suggestion", () -> text.getData(InlineCompletionService.SUGGESTION) != null);
    Event tab = new Event();
    tab.character = '\t';
    text.notifyListeners(SWT.KeyDown, tab);
    assertEquals("belterio_completion\nbelterio_completion", text.getText());
  }

  @Test
  public void nothingIsSuggestedWhileSnoozed() throws Exception {
    StyledText text = openEditor("snoozed", "belterio_completion\n");
    BelterioPlugin.getInstance().toggleSnooze();
    type(text);
    long end = System.currentTimeMillis() + 2000;
    waitFor("a while", () -> System.currentTimeMillis() > end);
    BelterioPlugin.getInstance().toggleSnooze();
    assertNull(text.getData(InlineCompletionService.SUGGESTION));
  }

  @Test
  public void binaryNotificationIsShown() throws Exception {
    stub("{\"notifications\": [{\"id\": \"n1\", \"message\": \"Hello from the binary\"}]}");
    waitFor("the notification", () -> Arrays.stream(Display.getCurrent().getShells())
        .flatMap(shell -> find(shell, Label.class))
        .anyMatch(label -> label.getText().equals("Hello from the binary")));
  }

  @Test
  public void openedFilesAndAddedProjectsReachTheBinary() throws Exception {
    openEditor("handed", "text");
    String folder = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/handed";
    waitFor("the file", () -> read("record.txt").contains(folder + "/words.txt\",\"request\":\"prefetch"));
    waitFor("the folder", () -> read("record.txt").matches("(?s).*\\[[^]]*\"" + folder + "\"[^]]*\\],\"request\":\"workspace.*"));
  }
}
