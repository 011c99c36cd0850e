/*
 * Defines shared JFace menu actions that forward to BelterioPlugin. getActions builds the status
 * bar menu, choosing the snooze or resume entry from SnoozeService's current state.
 */
package com.belterio.eclipse.plugin.statusbar;

import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.services.SnoozeService;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class BelterioStatusBarActions {
  public static final IAction openHub = new Action("Open Hub") {
    @Override
    public void run() {
      BelterioPlugin.getInstance().openHub();
    }
  };
  public static final IAction openChat = new Action("Open Chat") {
    @Override
    public void run() {
      BelterioPlugin.getInstance().openChat();
    }
  };
  /**
   * Snooze and resume both call toggleSnooze; only their labels differ, and getActions decides
   * which one appears.
   */
  public static final IAction snooze = new Action("Snooze Belterio (1h)") {
    @Override
    public void run() {
      BelterioPlugin.getInstance().toggleSnooze();
    }
  };
  public static final IAction resume = new Action("Resume Belterio") {
    @Override
    public void run() {
      BelterioPlugin.getInstance().toggleSnooze();
    }
  };

  /**
   * While snoozed this returns Open Hub, Open Chat and Resume Belterio; otherwise the last entry
   * is Snooze Belterio (1h). The list is fixed-size.
   */
  public static List<IAction> getActions() {
    IAction snoozeAction = SnoozeService.getInstance().isSnoozed()
        ? resume
        : snooze;
    return Arrays.asList(
        openHub,
        openChat,
        snoozeAction);
  }
}
