/*
 * Provides an Eclipse workbench preference page with four field editors for the keys logFilePath,
 * logLevel, suggestionColor and ignoreSSLErrors. FieldEditorPreferencePage loads each editor from
 * the BelterioPreferences store and writes it back on apply. Config reads these settings through
 * BelterioPreferences getters, and each label says a restart is needed.
 */
package com.belterio.eclipse.plugin.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BelterioPreferencesPage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

  public BelterioPreferencesPage() {
    // GRID lays each editor's label and control out in columns; editors read and write the
    // BelterioPreferences store.
    super(FieldEditorPreferencePage.GRID);
    setPreferenceStore(BelterioPreferences.getPreferenceStore());
    setDescription("Belterio Settings");
  }

  @Override
  public void init(IWorkbench workbench) {}

  @Override
  protected void createFieldEditors() {
    // Editors appear in the order they are added, one per row in the grid.
    addField(
        new StringFieldEditor("logFilePath", "Log File Path (requires restart)", getFieldEditorParent()));
    addField(
        new StringFieldEditor("logLevel", "Log Level (requires restart)", getFieldEditorParent()));
    addField(
        new ColorFieldEditor("suggestionColor", "Suggestion Color (requires restart)", getFieldEditorParent()));
    addField(
        new BooleanFieldEditor("ignoreSSLErrors", "Ignore SSL Errors (requires restart)", getFieldEditorParent()));
  }
}
