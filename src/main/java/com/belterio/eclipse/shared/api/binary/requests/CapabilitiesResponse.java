package com.belterio.eclipse.shared.api.binary.requests;

/** The binary's answer to "capabilities": its arrival makes CapabilitiesService ready. */
public class CapabilitiesResponse {
}
