/*
 * Polls the binary's "state" request; subscribers receive a StateResponse carrying the
 * serviceLevel.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;

public class BinaryStateService extends BinaryPollingService<StateResponse> {

  private static final BinaryStateService instance = new BinaryStateService();

  private BinaryStateService() {
    super("state", StateResponse.class);
  }

  public static BinaryStateService getInstance() {
    return instance;
  }
}
