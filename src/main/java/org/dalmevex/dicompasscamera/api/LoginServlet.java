/*
 * Checks a login request against LDAP or a PIN, as configured, and on success issues a random
 * session token. serve chooses the check from AppConfig, and authenticate creates the token,
 * stores it in the app's shared token map and sets it as the DCW cookie. A failed login returns an
 * empty LoginRs with a null token rather than an error status.
 */
package org.dalmevex.dicompasscamera.api;

import fi.iki.elonen.NanoHTTPD;

import java.security.SecureRandom;
import java.util.Random;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.auth.Authenticator;
import org.dalmevex.dicompasscamera.auth.LDAPAuthenticator;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.lib.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginServlet extends JSONServlet<LoginRq, LoginRs> {
	private static final Logger log = LoggerFactory.getLogger(LoginServlet.class);

	@Override
	protected LoginRs serve(DicompassCamera app, LoginRq rq, NanoHTTPD.IHTTPSession session) {
		LoginRs rs = new LoginRs();
		AppConfig appConfig = app.getConfig().get(AppConfig.class);

		// When the API is not locked, no token is issued and the response carries a null token.
		if (Boolean.TRUE.equals(appConfig.getLockApi())) {
			if (appConfig.getAuth().equals(AppConfig.AUTH_LDAP)) {
				Authenticator authenticator = new LDAPAuthenticator(appConfig.getLdapHost(), appConfig.getLdapPort(),
						appConfig.getLdapDomain());
				// An SSL setup failure is logged and counts as a failed login instead of falling back
				// to a plain connection.
				if (authenticator instanceof LDAPAuthenticator && appConfig.getLdapSsl()) {
					try {
						((LDAPAuthenticator) authenticator).useSSL(appConfig.getLdapSslTrustAll());
					} catch (Exception e) {
						log.error("Unable to use SSL", e);
						return rs;
					}
				}
				if (authenticator.authenticate(rq.getUsername(), rq.getPassword())) {
					// Login OK, generate and return token
					authenticate(app, rs, session);
				}
			} else if (appConfig.getAuth().equals(AppConfig.AUTH_PIN) && rq.getPin() != null
					&& rq.getPin().equals(appConfig.getUnlockPin())) {
				// Login OK, generate and return token
				authenticate(app, rs, session);
			}
		}

		return rs;
	}

	private void authenticate(DicompassCamera app, LoginRs rs, NanoHTTPD.IHTTPSession session) {
		Random rand = new SecureRandom();
		byte[] tokenData = new byte[18];
		AuthToken token;
		// Holding the map's lock makes the uniqueness check and the insert one step, so two
		// concurrent logins cannot claim the same token. Logout takes the same lock.
		synchronized (app.getAuthTokens()) {
			do {
				// New random bytes are drawn until the encoded token is not already a key in the
				// map.
				rand.nextBytes(tokenData);
			} while (app.getAuthTokens().containsKey(Base64.byteArrayToBase64(tokenData)));

			// The token expires 15 minutes after its last use.
			token = new AuthToken(Base64.byteArrayToBase64(tokenData), 15);
			app.getAuthTokens().put(token.getToken(), token);
		}

		rs.setAuthToken(token.getToken());

		// The token is also sent as a cookie, with 1 as its expiry argument.
		session.getCookies().set("DCW", token.getToken(), 1);
	}

	@Override
	public boolean requiresAuth(DicompassCamera app) {
		return false;
	}
}
