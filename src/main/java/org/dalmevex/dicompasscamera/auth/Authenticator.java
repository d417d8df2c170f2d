/*
 * Checks a username and password pair and returns whether it is accepted.
 */
package org.dalmevex.dicompasscamera.auth;

public interface Authenticator {
	public boolean authenticate(String username, String password);
}
