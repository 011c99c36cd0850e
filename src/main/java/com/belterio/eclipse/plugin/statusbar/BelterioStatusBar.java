/*
 * Adds a fixed-width label to the workbench status area that shows text from
 * BelterioStatusBarState, with an icon that switches to the disabled one while snoozed.
 * createControl builds the label and subscribes to state changes; each change is moved to the UI
 * thread with asyncExec before the label is touched. A mouse press opens a menu rebuilt from
 * BelterioStatusBarActions. dispose removes the listener, the label, the subscription and the
 * state in turn.
 */
package com.belterio.eclipse.plugin.statusbar;

import com.belterio.eclipse.shared.api.ConcurrentState;
import com.belterio.eclipse.shared.api.services.ConfigService;

import java.util.Optional;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class BelterioStatusBar extends WorkbenchWindowControlContribution
    implements MouseListener {
  private static final String STATUS_BAR_ID = "belterio-status-bar";
  private static final String STATUS_BAR_TOOLTIP_TEXT =
      "Belterio (Click to open settings)";

  private CLabel statusBarLabel;
  private MenuManager menuManager;

  /**
   * Each contribution owns its own state object and disposes it in dispose.
   */
  private BelterioStatusBarState state = new BelterioStatusBarState();
  /**
   * Stays empty until createControl subscribes, so dispose only unsubscribes when a subscription
   * exists.
   */
  private Optional<ConcurrentState.Unsubscribe> unsubscribeFromStateChanges = Optional.empty();

  public BelterioStatusBar() {
    super(STATUS_BAR_ID);
  }

  @Override
  protected Control createControl(Composite parent) {
    parent.getParent().setRedraw(true);

    statusBarLabel =
        new CLabel(parent, SWT.SHADOW_NONE) {
          @Override
          public Point computeSize(int wHint, int hHint, boolean changed) {
            Point size = super.computeSize(wHint, hHint, changed);
            // Width is fixed at 150 pixels so text changes such as "Belterio" to "Belterio Preview"
            // never resize the trim; height still follows content.
            size.x = 150;
            return size;
          }
        };
    // The initial text comes from the current state; the icon starts as the enabled one until the
    // first change arrives.
    statusBarLabel.setText(state.getValue().text);
    statusBarLabel.setImage(ConfigService.CONFIG.getBelterioIcon());
    statusBarLabel.setToolTipText(STATUS_BAR_TOOLTIP_TEXT);
    statusBarLabel.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    statusBarLabel.addMouseListener(this);

    // The returned handle is kept so dispose can stop callbacks before the state is disposed.
    unsubscribeFromStateChanges = Optional.of(state.onChange(this::updateStatusBar));
    return statusBarLabel;
  }

  @Override
  public boolean isDynamic() {
    return true;
  }

  public void updateStatusBar(BelterioStatusBarState.StatusBarStateData stateData) {
    // State callbacks may arrive off the UI thread, and SWT widgets may only be changed on the
    // display thread.
    statusBarLabel.getDisplay()
        .asyncExec(
            () -> {
              // The label can be disposed between scheduling and running this task, and touching
              // it then would fail.
              if (statusBarLabel.isDisposed()) {
                return;
              }
              statusBarLabel.setText(stateData.text);
              statusBarLabel.setImage(getIcon(stateData.isSnoozed));
              // Forces the pending repaint to happen now so the new text and icon show
              // immediately.
              statusBarLabel.update();
            });
  }

  @Override
  public void dispose() {
    statusBarLabel.removeMouseListener(this);
    super.dispose();
    statusBarLabel.dispose();
    // Unsubscribes before disposing the state so no further updates are queued for the disposed
    // label.
    unsubscribeFromStateChanges.ifPresent(ConcurrentState.Unsubscribe::unsubscribe);
    state.dispose();
  }

  @Override
  public void mouseUp(MouseEvent event) {}

  @Override
  public void mouseDoubleClick(MouseEvent event) {}

  @Override
  public void mouseDown(MouseEvent event) {
    openDropdownMenu();
  }

  private void openDropdownMenu() {
    // The previous manager is disposed so repeated clicks do not pile up menus.
    if (menuManager != null) {
      menuManager.dispose();
    }
    menuManager = new MenuManager();
    // The actions are fetched on every open so the snooze or resume entry matches the current
    // snooze state.
    BelterioStatusBarActions.getActions().forEach(menuManager::add);
    Menu menu = menuManager.createContextMenu(statusBarLabel);
    menu.setVisible(true);
  }

  private Image getIcon(boolean isSnoozed) {
    return isSnoozed ? ConfigService.CONFIG.getBelterioDisabledIcon() : ConfigService.CONFIG.getBelterioIcon();
  }
}
