/*
 * Response body telling a client which login method the API expects.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class LoginConfigRs {
	private String apiAuthType;
}
