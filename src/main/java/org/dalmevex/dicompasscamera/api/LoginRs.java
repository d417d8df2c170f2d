/*
 * Login response body, whose token stays null when login fails.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class LoginRs {
	private String authToken;
}
