/*
 * Adds inline completions to text editors. Each edit asks the binary for a suggestion at the
 * caret, which is drawn after the caret; Tab inserts it, and any caret move clears it. The current
 * suggestion lives on each StyledText as widget data under SUGGESTION, which these listeners
 * share. subscribe reads the colour from CONFIG, so it must run after ConfigService.setConfig.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.Binary;
import com.belterio.eclipse.shared.api.utils.Utils;
import com.google.gson.JsonObject;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class InlineCompletionService {

  public static final String SUGGESTION = "belterio.suggestion";
  private static final InlineCompletionService instance = new InlineCompletionService();
  private Color color;

  public static InlineCompletionService getInstance() {
    return instance;
  }

  public void subscribe() {
    color = ConfigService.CONFIG.getSuggestionColor();
    Utils.onEachEditor(editor -> {
      if (editor.getAdapter(Control.class) instanceof StyledText) {
        attach((StyledText) editor.getAdapter(Control.class));
      }
    });
  }

  private void attach(StyledText text) {
    text.addModifyListener(event -> text.getDisplay().asyncExec(() -> suggest(text)));
    // Every caret move, including the one a typed character causes, clears the suggestion shown.
    text.addCaretListener(event -> show(text, null));
    text.addVerifyKeyListener(event -> {
      String suggestion = (String) text.getData(SUGGESTION);
      // Tab with a suggestion inserts it and moves the caret past it. For example, caret 10 and
      // "rio_x" put the caret at 15, and that move clears the suggestion. doit=false keeps the tab
      // from being typed.
      if (event.character == '\t' && suggestion != null) {
        event.doit = false;
        int offset = text.getCaretOffset();
        text.replaceTextRange(offset, 0, suggestion);
        text.setCaretOffset(offset + suggestion.length());
      }
    });
    text.addPaintListener(event -> {
      if (text.getData(SUGGESTION) != null) {
        Point caret = text.getLocationAtOffset(text.getCaretOffset());
        event.gc.setForeground(color);
        event.gc.drawString((String) text.getData(SUGGESTION), caret.x, caret.y, true);
      }
    });
  }

  private void suggest(StyledText text) {
    // While snoozed no request is sent, so no suggestion appears.
    if (text.isDisposed() || SnoozeService.getInstance().isSnoozed()) {
      return;
    }
    JsonObject request = new JsonObject();
    request.addProperty("text", text.getText());
    request.addProperty("offset", text.getCaretOffset());
    Binary.getInstance().send("autocomplete", request).thenAccept(answer -> {
      String suggestion = answer.get("suggestion").getAsString();
      text.getDisplay().asyncExec(() -> {
        // Empty answers are dropped. So are answers arriving after the caret has left the offset
        // they were asked for, so a stale suggestion is never shown.
        if (!suggestion.isEmpty() && request.get("offset").getAsInt() == text.getCaretOffset()) {
          show(text, suggestion);
        }
      });
    });
  }

  private void show(StyledText text, String suggestion) {
    text.setData(SUGGESTION, suggestion);
    text.redraw();
  }
}
