/*
 * The application tab of the settings screen: storage location, unlock PIN, lock and autostart
 * flags, API server, authentication by PIN or LDAP, master/slave names, remote control options and
 * log file actions. load() fills the widgets from the application's AppConfig once the view
 * exists. save(Config) writes them back into whatever Config it is given. The test button passes
 * save a fresh Config instead, so an authentication try-out uses the values on screen without
 * touching the live configuration. The log buttons act directly on DicompassCamera.LOG_FILE.
 */
package org.dalmevex.dicompasscamera.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.impl.AuthStart;
import org.dalmevex.dicompasscamera.util.StorageUtils;
import org.dalmevex.dicompasscamera.util.UIUtils;

import roboguice.inject.InjectView;

public class SettingAppFragment extends SettingFragment {

    @InjectView(R.id.storage)
    Spinner storageSpinner;

    @InjectView(R.id.pin)
    EditText pinEdit;

    @InjectView(R.id.auto_start)
    CheckBox autostart;

    @InjectView(R.id.lock_settings)
    CheckBox lockSettings;

    @InjectView(R.id.lock_app)
    CheckBox lockApp;

    @InjectView(R.id.activate_api_server)
    CheckBox activateApiServer;

    @InjectView(R.id.lock_api)
    CheckBox lockApi;

    @InjectView(R.id.slaves)
    EditText slaves;

    @InjectView(R.id.master_name)
    EditText masterName;

    @InjectView(R.id.allow_origin)
    EditText allowOrigin;

    @InjectView(R.id.auth_pin)
    RadioButton authPin;

    @InjectView(R.id.auth_ldap)
    RadioButton authLdap;

    @InjectView(R.id.ldap_host)
    EditText ldapHost;

    @InjectView(R.id.ldap_port)
    EditText ldapPort;

    @InjectView(R.id.ldap_ssl)
    CheckBox ldapSsl;

    @InjectView(R.id.ldap_ssl_trust_all)
    CheckBox ldapSslTrustAll;

    @InjectView(R.id.ldap_domain)
    EditText ldapDomain;

    @InjectView(R.id.test_btn)
    Button testBtn;

    @InjectView(R.id.open_log_btn)
    Button openLogBtn;

    @InjectView(R.id.clear_log_btn)
    Button clearLogBtn;

    @InjectView(R.id.send_log_btn)
    Button sendLogBtn;

    @InjectView(R.id.allowed_remotes)
    EditText allowedRemotes;

    @InjectView(R.id.remote_fullscreen)
    CheckBox remoteFullscreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each call draws a section header from an icon-font string and a title.
        setSeparator(view, R.id.sep_auth, R.string.fa_key, R.string.authenticator);
        setSeparator(view, R.id.sep_pin, R.string.fa_keyboard_o, R.string.auth_pin);
        setSeparator(view, R.id.sep_ldap, R.string.fa_lock, R.string.auth_ldap);
        setSeparator(view, R.id.sep_log, R.string.fa_file_text_o, R.string.log);
        setSeparator(view, R.id.sep_remotectrl, R.string.fa_tablet, R.string.remote_control);

        // The spinner is filled before load() runs at the end of this method, because load()
        // selects an entry by index.
        UIUtils.setBasicSpinner(storageSpinner, getActivity(), StorageUtils.getStorageList(getActivity()));
        testBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The form is copied into a new Config rather than the application's, so testing
                // authentication changes nothing that is saved.
                Config config = new Config();
                save(config);
                new AuthStart(true, config.get(AppConfig.class)).start(getActivity());
            }
        });

        sendLogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (DicompassCamera.LOG_FILE.exists()) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that send mail. The log
                    // is attached as a file Uri.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Dicompass Camera log file");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DicompassCamera.LOG_FILE));

                    final PackageManager packageManager = getActivity().getPackageManager();
                    // resolveActivity returns null when no installed app handles the intent;
                    // checking first avoids the exception startActivity would throw.
                    if (emailIntent.resolveActivity(packageManager) != null) {
                        startActivity(emailIntent);
                    } else {
                        UIUtils.toast(getActivity(), R.string.no_app_for_operation);
                    }
                } else {
                    UIUtils.toast(getActivity(), R.string.log_not_exists);
                }
            }
        });
        openLogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Unlike sending, opening does nothing at all when the log file does not exist.
                if (DicompassCamera.LOG_FILE.exists()) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    Uri uri = Uri.fromFile(DicompassCamera.LOG_FILE);
                    intent.setDataAndType(uri, "text/plain");
                    final PackageManager packageManager = getActivity().getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    } else {
                        UIUtils.toast(getActivity(), R.string.no_app_for_operation);
                    }
                }
            }
        });
        clearLogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // delete() returns false if nothing was deleted, in which case no toast appears;
                // configureLog() is called either way.
                if (DicompassCamera.LOG_FILE.delete()) {
                    UIUtils.toast(getActivity(), R.string.log_cleared);
                }
                ((DicompassCamera) getActivity().getApplication()).configureLog();
            }
        });
        load();
    }

    private void load() {
        Config config = ((DicompassCamera) getActivity().getApplication()).getConfig();
        AppConfig appCfg = config.get(AppConfig.class);
        // getSelectedStorage turns the stored path into a spinner position.
        storageSpinner.setSelection(StorageUtils.getSelectedStorage(getActivity(), appCfg.getStoragePath()));
        pinEdit.setText(Integer.toString(appCfg.getUnlockPin()));
        autostart.setChecked(appCfg.getAutoStart());
        lockSettings.setChecked(appCfg.getLockSettings());
        lockApp.setChecked(appCfg.getLockApp());
        activateApiServer.setChecked(appCfg.getApiServer());
        lockApi.setChecked(appCfg.getLockApi());
        // If the stored auth value matches neither constant, neither radio button is checked, and
        // the layout's default stays.
        if (AppConfig.AUTH_PIN.equals(appCfg.getAuth())) {
            authPin.setChecked(true);
        } else if (AppConfig.AUTH_LDAP.equals(appCfg.getAuth())) {
            authLdap.setChecked(true);
        }
        ldapHost.setText(appCfg.getLdapHost());
        ldapPort.setText(Integer.toString(appCfg.getLdapPort()));
        ldapSsl.setChecked(appCfg.getLdapSsl());
        ldapSslTrustAll.setChecked(appCfg.getLdapSslTrustAll());
        ldapDomain.setText(appCfg.getLdapDomain());
        masterName.setText(appCfg.getMasterName());
        slaves.setText(appCfg.getSlaves());
        allowOrigin.setText(appCfg.getAllowOrigin());
        allowedRemotes.setText(appCfg.getAllowedRemotes());
        // Boolean.TRUE.equals treats a null value as unchecked instead of unboxing it.
        remoteFullscreen.setChecked(Boolean.TRUE.equals(appCfg.getRemoteFullScreen()));
    }

    @Override
    public void save(Config config) {
        AppConfig appCfg = config.get(AppConfig.class);
        // 1234 is passed to parseInt along with the PIN text; the LDAP port below is passed 389,
        // the standard LDAP port, in the same way.
        appCfg.setUnlockPin(parseInt(pinEdit.getText().toString(), 1234));
        appCfg.setAutoStart(autostart.isChecked());
        // Stores the spinner entry's text, which load() maps back to a position through
        // getSelectedStorage.
        appCfg.setStoragePath(storageSpinner.getSelectedItem().toString());
        appCfg.setLockSettings(lockSettings.isChecked());
        appCfg.setLockApp(lockApp.isChecked());
        appCfg.setApiServer(activateApiServer.isChecked());
        appCfg.setLockApi(lockApi.isChecked());
        // When neither radio button is checked, the Config keeps its previous auth value.
        if (authPin.isChecked()) {
            appCfg.setAuth(AppConfig.AUTH_PIN);
        } else if (authLdap.isChecked()) {
            appCfg.setAuth(AppConfig.AUTH_LDAP);
        }
        appCfg.setLdapHost(ldapHost.getText().toString());
        appCfg.setLdapPort(parseInt(ldapPort.getText().toString(), 389));
        appCfg.setLdapSsl(ldapSsl.isChecked());
        appCfg.setLdapSslTrustAll(ldapSslTrustAll.isChecked());
        appCfg.setLdapDomain(ldapDomain.getText().toString());
        appCfg.setSlaves(slaves.getText().toString());
        appCfg.setMasterName(masterName.getText().toString());
        appCfg.setAllowOrigin(allowOrigin.getText().toString());
        appCfg.setAllowedRemotes(allowedRemotes.getText().toString());
        appCfg.setRemoteFullScreen(remoteFullscreen.isChecked());
    }
}
