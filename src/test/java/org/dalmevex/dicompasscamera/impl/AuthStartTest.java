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
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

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
        return ((DicompassCamera) RuntimeEnvironment.getApplication()).getConfig().get(AppConfig.class);
    }

    /** Types into the prompt's fields, clicks login and waits for the answer (LDAP asks in a task). */
    private static void login(Dialog prompt, int[] fields, String... values) throws InterruptedException {
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) prompt.findViewById(fields[i]);
            field.setText(values[i]);
        }
        prompt.findViewById(R.id.login_btn).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && wait != prompt && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void wrongPinShakesRightPinUnlocksCancelCloses() throws Exception {
        appConfig().setLockApp(true);
        appConfig().setAuth(AppConfig.AUTH_PIN);
        appConfig().setUnlockPin(4711);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        int[] pin = {R.id.pin_text};

        login(prompt, pin, "1234");
        assertNotNull(prompt.findViewById(R.id.pin_text).getAnimation());
        assertTrue(prompt.isShowing());
        login(prompt, pin, "4711");
        assertFalse(prompt.isShowing());
        assertFalse(home.isFinishing());

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void ldapUserOpensTheSettingsWrongPasswordDoesNot() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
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
        try {
            appConfig().setLockSettings(true);
            appConfig().setAuth(AppConfig.AUTH_LDAP);
            appConfig().setLdapHost("127.0.0.1");
            appConfig().setLdapPort(ldap.getListenPort());
            appConfig().setLdapDomain("example.com");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            shadowOf(home).clickMenuItem(R.id.action_settings);
            Dialog prompt = ShadowDialog.getLatestDialog();
            int[] fields = {R.id.username, R.id.password};

            login(prompt, fields, "alice", "wrong");
            assertTrue(prompt.isShowing());
            assertNull(shadowOf(home).getNextStartedActivity());
            login(prompt, fields, "alice", "secret");
            assertFalse(prompt.isShowing());
            Intent settings = shadowOf(home).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        } finally {
            ldap.shutDown(true);
        }
    }
}
