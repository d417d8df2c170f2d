/*
 * Heartbeat reply: the session expiry flag plus details of the current patient.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class HeartbeatRs {

	private boolean expired;
	private boolean patientReady;
	private String patientName;
	private String patientId;
}
