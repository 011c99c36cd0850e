/*
 * Keeps the status bar label and snooze flag in step with three shared services. Capability
 * changes, binary state changes and snooze toggles all lead to updateState. It publishes a new
 * snapshot only after a state response has arrived and capabilities report ready. The constructor
 * subscribes and dispose unsubscribes the same listener objects, so dispose must be called to
 * detach from the services.
 */
package com.belterio.eclipse.plugin.statusbar;

import com.belterio.eclipse.shared.api.ConcurrentNonNullState;
import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;
import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;
import com.belterio.eclipse.shared.api.services.BinaryStateService;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;
import com.belterio.eclipse.shared.api.services.SnoozeService;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.ui.services.IDisposable;

/**
 * Status bar label state, rebuilt whenever capabilities, binary state or snooze status change. It
 * starts as plain "Belterio", not snoozed.
 */
public class BelterioStatusBarState extends ConcurrentNonNullState<BelterioStatusBarState.StatusBarStateData>
		implements SnoozeService.SnoozeToggledListener, IDisposable {

	private static final String STATUS_BAR_DEFAULT_TEXT = "Belterio";

	private StateResponse stateResponse;
	/**
	 * The method references are kept in fields so that dispose can pass unsubscribe the very
	 * instances given to subscribe.
	 */
	private final Consumer<CapabilitiesResponse> capabilitiesListener = this::onCapabilitiesChanged;
	private final Consumer<StateResponse> stateListener = this::onStateChanged;

	public BelterioStatusBarState() {
		super(new StatusBarStateData(STATUS_BAR_DEFAULT_TEXT, false));
		CapabilitiesService.getInstance().subscribe(capabilitiesListener);
		BinaryStateService.getInstance().subscribe(stateListener);
		SnoozeService.getInstance().subscribe(this);
	}

	private void updateState() {
		// Until both conditions hold, events are ignored and the default snapshot stays. For
		// example, a snooze toggle arriving before any state response changes nothing.
		if (stateResponse == null || !CapabilitiesService.getInstance().isReady()) {
			return;
		}

		StatusBarStateData newState = new StatusBarStateData();
		// A null service level falls back to plain "Belterio". A level such as "Pro" gives
		// "Belterio Pro".
		newState.text = stateResponse.serviceLevel == null ? STATUS_BAR_DEFAULT_TEXT
				: "Belterio " + stateResponse.serviceLevel; //$NON-NLS-1$
		newState.isSnoozed = SnoozeService.getInstance().isSnoozed();

		set(newState);
	}

	private void onCapabilitiesChanged(CapabilitiesResponse response) {
		updateState();
	}

	private void onStateChanged(StateResponse stateResponse) {
		// The response is stored so that later capability or snooze events can rebuild the label
		// from the last known state.
		this.stateResponse = stateResponse;
		updateState();
	}

	@Override
	public void onSnoozeToggle(boolean isSnoozed) {
		updateState();
	}

	@Override
	public void dispose() {
		CapabilitiesService.getInstance().unsubscribe(capabilitiesListener);
		BinaryStateService.getInstance().unsubscribe(stateListener);
		SnoozeService.getInstance().unsubscribe(this);
	}

	public static class StatusBarStateData {

		public String text;
		public boolean isSnoozed;

		public StatusBarStateData() {
		}

		public StatusBarStateData(String text, boolean isSnoozed) {
			this.text = text;
			this.isSnoozed = isSnoozed;
		}

		@Override
		public int hashCode() {
			// Hashing only text stays consistent with equals, because objects equal on text and
			// isSnoozed always share text.
			return Objects.hash(text);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			StatusBarStateData other = (StatusBarStateData) obj;
			if (Objects.equals(text, other.text) && isSnoozed == other.isSnoozed) {
				return true;
			} else {
				return false;
			}

		}
	}

}
