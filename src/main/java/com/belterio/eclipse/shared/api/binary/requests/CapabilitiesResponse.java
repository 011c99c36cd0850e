/*
 * Empty answer type for the capabilities poll; only its arrival matters.
 */
package com.belterio.eclipse.shared.api.binary.requests;

public class CapabilitiesResponse {
}
