/*
 * Login request body carrying LDAP credentials or a numeric PIN.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class LoginRq {
	private String username;
	private String password;
	private Integer pin;
}
