/*
 * Drives HomeActivity under Robolectric through its two locks: the start-up PIN prompt, and the
 * LDAP login that guards the settings, run against an UnboundID in-memory directory on a local
 * port. Each test changes the AppConfig held by the application object and only then builds a
 * HomeActivity, so the settings are in place before setup(). The login helper fills a dialog's
 * fields, clicks login and pumps the main looper until the answer arrives. The LDAP tests then
 * read the next started activity to see whether SettingActivity opened.
 */
package org.dalmevex.dicompasscamera.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.activity.HomeActivity;
import org.dalmevex.dicompasscamera.activity.SettingActivity;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unlocking the app by PIN and the settings by LDAP login (UnboundID's in-memory directory).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthStartTest {

    private static AppConfig appConfig() {
        // Returns the running application's own AppConfig, so changes made through it reach
        // activities built afterwards.
        return ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(AppConfig.class);
    }

    /** Types into the prompt's fields, clicks login and waits for the answer (LDAP asks in a task). */
    private static void login(Dialog prompt, int[] fields, String... values) throws InterruptedException {
        // fields and values pair up by index; values needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) prompt.findViewById(fields[i]);
            field.setText(values[i]);
        }
        prompt.findViewById(R.id.login_btn).performClick();
        // If the newest dialog after the click is still the prompt, or is already hidden, the loop
        // below ends at once; otherwise it is the wait dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        // Up to 200 rounds of 50 ms, about 10 seconds, each idling the main looper so that results
        // posted from the background task get handled.
        for (int i = 0; i < 200 && wait != prompt && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void wrongPinShakesRightPinUnlocksCancelCloses() throws Exception {
        // Set before the activity is built, because the prompt appears during setup().
        appConfig().setLockApp(true);
        appConfig().setAuth(AppConfig.AUTH_PIN);
        appConfig().setUnlockPin(4711);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        int[] pin = {R.id.pin_text};

        login(prompt, pin, "1234");
        // A wrong PIN leaves an animation on the field and keeps the prompt open.
        assertNotNull(prompt.findViewById(R.id.pin_text).getAnimation());
        assertTrue(prompt.isShowing());
        // The right PIN typed into the same prompt closes it without finishing the activity.
        login(prompt, pin, "4711");
        assertFalse(prompt.isShowing());
        assertFalse(home.isFinishing());

        // A second activity gets a fresh prompt; cancelling it and idling the looper must finish
        // that activity.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    /**
     * Starts a directory with user alice (password secret) on the listener of config and points the
     * LDAP settings at it.
     */
    private static InMemoryDirectoryServer directory(InMemoryDirectoryServerConfig config) throws Exception {
        // Schema checking is off, so the entries below are added without schema validation.
        config.setSchema(null);
        // Binds by user principal name (user@domain), as Active Directory does.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest rq = request.getRequest();
                String user = rq.getBindDN().replace("@example.com", "");
                request.setRequest(new SimpleBindRequest("cn=" + user + ",dc=example,dc=com", rq.getPassword().getValue()));
            }
        });
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: cn=alice,dc=example,dc=com", "objectClass: person", "cn: alice", "sn: Doe", "userPassword: secret");
        ldap.startListening();
        // Turning on the settings lock with LDAP auth makes the settings menu ask for a login
        // against this directory; getListenPort is read after startListening, once the bound port
        // is known.
        appConfig().setLockSettings(true);
        appConfig().setAuth(AppConfig.AUTH_LDAP);
        appConfig().setLdapHost("127.0.0.1");
        appConfig().setLdapPort(ldap.getListenPort());
        appConfig().setLdapDomain("example.com");
        return ldap;
    }

    @Test
    public void ldapUserOpensTheSettingsWrongPasswordDoesNot() throws Exception {
        InMemoryDirectoryServer ldap = directory(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            shadowOf(home).clickMenuItem(R.id.action_settings);
            Dialog prompt = ShadowDialog.getLatestDialog();
            int[] fields = {R.id.username, R.id.password};

            // A wrong password keeps the prompt open and starts no activity.
            login(prompt, fields, "alice", "wrong");
            assertTrue(prompt.isShowing());
            assertNull(shadowOf(home).getNextStartedActivity());
            // The right password in the same prompt closes it and starts SettingActivity.
            login(prompt, fields, "alice", "secret");
            assertFalse(prompt.isShowing());
            Intent settings = shadowOf(home).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        } finally {
            ldap.shutDown(true);
        }
    }

    @Test
    public void ldapLoginsCloseTheirConnection() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With one connection allowed, the second login only succeeds if the first one closed its
        // connection.
        config.setMaxConnections(1);
        InMemoryDirectoryServer ldap = directory(config);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            int[] fields = {R.id.username, R.id.password};
            // Two rounds, each opening a new prompt from the menu and expecting SettingActivity.
            for (int i = 0; i < 2; i++) {
                shadowOf(home).clickMenuItem(R.id.action_settings);
                login(ShadowDialog.getLatestDialog(), fields, "alice", "secret");
                assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            ldap.shutDown(true);
        }
    }

    @Test
    public void ldapsChecksTheDirectoryCertificateUnlessTrustAllIsSet() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The server presents a freshly generated self-signed certificate, one that no default
        // trust store holds.
        ObjectPair<File, char[]> keys = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("AuthStartTest", "JKS");
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keys.getFirst(), keys.getSecond(), "JKS", null), null);
        // This LDAPS listener replaces the default plain one, so the directory is reachable only
        // over SSL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSsl.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer ldap = directory(config);
        try {
            // The app connects over SSL, so it meets the self-signed certificate.
            appConfig().setLdapSsl(true);
            // the settings' default for a self-signed certificate
            appConfig().setLdapSslTrustAll(new AppConfig().getLdapSslTrustAll());
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            shadowOf(home).clickMenuItem(R.id.action_settings);
            Dialog prompt = ShadowDialog.getLatestDialog();
            int[] fields = {R.id.username, R.id.password};

            // With the default setting the login fails, so the prompt stays open and no activity
            // starts.
            login(prompt, fields, "alice", "secret");
            assertTrue(prompt.isShowing());
            assertNull(shadowOf(home).getNextStartedActivity());
            // Trusting all certificates lets the same credentials through on the same prompt.
            appConfig().setLdapSslTrustAll(true);
            login(prompt, fields, "alice", "secret");
            assertFalse(prompt.isShowing());
            assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // shutDown(true) also closes open connections, so the port is released even after a
            // failed assertion.
            ldap.shutDown(true);
        }
    }
}
