/*
 * Reads the configured unlock mode and shows the matching prompt: a PIN checked against the
 * configured unlock PIN, or a username and password checked over LDAP. Callers override onSuccess
 * and onCancel, then call start. When authentication is turned off, onSuccess runs at once with no
 * prompt. If the configured mode is neither PIN nor LDAP, start shows nothing and neither callback
 * fires.
 */
package org.dalmevex.dicompasscamera.impl;

import android.app.Activity;

import org.dalmevex.dicompasscamera.auth.Authenticator;
import org.dalmevex.dicompasscamera.auth.LDAPAuthenticator;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.ui.LoginPrompt;
import org.dalmevex.dicompasscamera.ui.PINPrompt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthStart {

    private static final Logger log = LoggerFactory.getLogger(AuthStart.class);

    private boolean useAuthenticator;
    private AppConfig appConfig;

    public AuthStart(boolean useAuthenticator, AppConfig appConfig) {
        this.appConfig = appConfig;
        this.useAuthenticator = useAuthenticator;
    }

    private void authPin(final Activity activity) {
        new PINPrompt(activity) {
            @Override
            protected boolean login(int pin) {
                // Requires an exact match with the configured PIN; the prompt handles what happens
                // on a false result.
                return pin == appConfig.getUnlockPin();
            }

            @Override
            protected void onSuccessLogin() {
                AuthStart.this.onSuccess();
            }

            @Override
            protected void onCancel() {
                AuthStart.this.onCancel();
            }
        };
    }

    private void authLdap(final Activity activity) {
        new LoginPrompt(activity) {
            @Override
            protected boolean login(String username, String password) {
                // A new authenticator is built for every attempt, so changes to host, port or
                // domain in the config apply on the next try.
                final Authenticator authenticator = new LDAPAuthenticator(appConfig.getLdapHost(), appConfig.getLdapPort(), appConfig.getLdapDomain());
                if (authenticator instanceof LDAPAuthenticator && appConfig.getLdapSsl())
                    try {
                      ((LDAPAuthenticator) authenticator).useSSL(appConfig.getLdapSslTrustAll());
                  } catch (Exception e) {
                      log.error("Unable to use SSL", e);
                      // If SSL was requested but cannot be set up, the attempt fails rather than
                      // connecting without SSL.
                      return false;
                  }
                return authenticator.authenticate(username, password);
            }

            @Override
            protected void onSuccessLogin(String login) {
                AuthStart.this.onSuccess();
            }

            @Override
            protected void onCancel() {
                AuthStart.this.onCancel();
            }
        };
    }

    public void start(Activity activity) {
        if (useAuthenticator) {
            if (AppConfig.AUTH_PIN.equals(appConfig.getAuth()))
                authPin(activity);
            else if (AppConfig.AUTH_LDAP.equals(appConfig.getAuth()))
                authLdap(activity);
        } else
            onSuccess();
    }

    protected void onSuccess() {}
    protected void onCancel() {}
}
