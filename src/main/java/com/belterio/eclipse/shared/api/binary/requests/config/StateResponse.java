/*
 * Answer to the state poll, filled by Gson from matching JSON fields.
 */
package com.belterio.eclipse.shared.api.binary.requests.config;

public class StateResponse {
  public String serviceLevel;
}
