/*
 * Authenticates users by binding to an LDAP server as username@domain through the UnboundID SDK,
 * optionally over SSL.
 */
package org.dalmevex.dicompasscamera.auth;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(LDAPAuthenticator.class);
	
	/**
	 * Plain sockets by default; useSSL replaces this factory, and each later authenticate call
	 * uses whatever factory is set at that time.
	 */
	protected SocketFactory socketFactory = SocketFactory.getDefault();	
	protected final String host;
	protected final int port;
	private final String domain;
	
	public LDAPAuthenticator(String host, int port, String domain) {
		this.host = host;
		this.port = port;
		this.domain = domain;
	}
	
	public void useSSL(boolean trustAll) throws GeneralSecurityException {
		// trustAll selects TrustAllTrustManager for the SSL context; otherwise SSLUtil's default
		// trust is used.
		socketFactory = (trustAll ? new SSLUtil(new TrustAllTrustManager()) : new SSLUtil()).createSSLSocketFactory();
	}
	
	@Override
	public boolean authenticate(String username, String password) {
		try {
			log.debug("LDAP auth: " + host + ":" + port + ", user: " + username + "@" + domain);
			// A bind that completes without an exception counts as success, and the connection is
			// closed at once because only the bind result matters.
			new LDAPConnection(socketFactory, host, port, username + "@" + domain, password).close();
		} catch (LDAPException e) {
			// Wrong credentials are an expected outcome and are not logged, while other LDAP
			// failures are; every failure returns false.
			if (!e.getResultCode().equals(ResultCode.INVALID_CREDENTIALS)) {
				log.error("LDAPAuth error", e);
			}
			return false;			
		} catch (Exception e) {
			log.error("LDAPAuth error", e);
			return false;
		}
		return true;
	}

}
