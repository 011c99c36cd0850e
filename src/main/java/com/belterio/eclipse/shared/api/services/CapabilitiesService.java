/*
 * Polls the binary's "capabilities" request; isReady is true once a poll has stored a non-null
 * answer.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;

public class CapabilitiesService extends BinaryPollingService<CapabilitiesResponse> {

  private static final CapabilitiesService instance = new CapabilitiesService();

  private CapabilitiesService() {
    super("capabilities", CapabilitiesResponse.class);
  }

  public static CapabilitiesService getInstance() {
    return instance;
  }

  public boolean isReady() {
    return answer != null;
  }
}
