/*
 * A settings tab for the local DICOM node, the archive and worklist remote nodes, HL7, and output
 * storage. onViewCreated adds the section separators and fills the storage spinner. load then
 * copies ConnectionConfig and RemoteConfig into the widgets and builds two AEAddressInput helpers.
 * The helpers write addresses into the RemoteConfig captured at load time through their overridden
 * save. save first flushes both helpers, then copies the other fields, falling back to default
 * port numbers when the text is not a number.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.ConnectionConfig;
import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.impl.AEAddressInput;
import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.util.StorageUtils;
import org.dalmevex.dicompasscamera.util.UIUtils;

import roboguice.inject.InjectView;

public class SettingConnectionFragment extends SettingFragment {

    /**
     * Port used when the local port field does not parse as an integer.
     */
    private static final int DEFAULT_LOCAL_DICOM_PORT = 10104;

    /**
     * Port used when the HL7 port field does not parse as an integer.
     */
    private static final int DEFAULT_HL7_PORT = 3200;

    @InjectView(R.id.store_archive)
    CheckBox storeArchive;

    @InjectView(R.id.store_flash)
    CheckBox storeFlash;

    @InjectView(R.id.local_aet)
    EditText localAet;

    @InjectView(R.id.local_port)
    EditText localPort;

    @InjectView(R.id.use_hl7)
    CheckBox useHl7;

    @InjectView(R.id.storage)
    Spinner storageSpinner;

    @InjectView(R.id.hl7_ip)
    EditText hl7Host;

    @InjectView(R.id.hl7_port)
    EditText hl7Port;

    @InjectView(R.id.hl7_app)
    EditText hl7App;

    @InjectView(R.id.dont_store_videos)
    CheckBox dontStoreVideos;

    @InjectView(R.id.mwl_sort_by_name)
    CheckBox mwlSortByName;

    @InjectView(R.id.mwl_same_as_archive)
    CheckBox sameAsArchive;

    /**
     * Created in load, so both helpers are null until onViewCreated has run; save dereferences
     * them.
     */
    private AEAddressInput archiveAddr;

    private AEAddressInput mwlAddr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSeparator(view, R.id.sep_dicom_local, R.string.fa_home, R.string.local_ae);
        setSeparator(view, R.id.sep_dicom_archive, R.string.fa_database, R.string.archive_ae);
        setSeparator(view, R.id.sep_dicom_worklist, R.string.fa_calendar, R.string.worklist_ae);
        setSeparator(view, R.id.sep_hl7, R.string.fa_h_square, R.string.hl7);
        setSeparator(view, R.id.sep_store, R.string.fa_floppy_o, R.string.output_storage);
        // The storage list must fill the spinner before load selects the configured flash path.
        UIUtils.setBasicSpinner(storageSpinner, getActivity(),
                StorageUtils.getStorageList(getActivity()));
        load();
        // The listener is attached after load, so the initial check set in load does not copy the
        // archive over the worklist. Unchecking leaves the worklist fields as they are.
        sameAsArchive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mwlAddr.copyFrom(archiveAddr);
                }
            }
        });
    }

    private void load() {
        final Config config = ((DicompassCamera) getActivity().getApplication()).getConfig();
        final ConnectionConfig connectionConfig = config.get(ConnectionConfig.class);
        final RemoteConfig remoteConfig = config.get(RemoteConfig.class);
        localAet.setText(connectionConfig.getAeTitle());
        localPort.setText(Integer.toString(connectionConfig.getPort()));
        // Boolean.TRUE.equals shows a null config flag as unchecked.
        useHl7.setChecked(Boolean.TRUE.equals(remoteConfig.getUseHL7()));
        hl7Host.setText(remoteConfig.getHl7Host());
        hl7Port.setText(Integer.toString(remoteConfig.getHl7Port()));
        hl7App.setText(remoteConfig.getHl7App());
        storeArchive.setChecked(Boolean.TRUE.equals(remoteConfig.getStoreArchive()));
        storeFlash.setChecked(Boolean.TRUE.equals(remoteConfig.getStoreFlash()));
        mwlSortByName.setChecked(Boolean.TRUE.equals(remoteConfig.getSortByName()));
        storageSpinner.setSelection(StorageUtils.getSelectedStorage(getActivity(),
                remoteConfig.getFlashPath()));
        dontStoreVideos.setChecked(Boolean.TRUE.equals(remoteConfig.getDontSendVideosToArchive()));
        AEAddress archiveAE = null;
        // A string that parse rejects with IllegalArgumentException leaves archiveAE null, and the
        // helper is built with a null address.
        try {
            archiveAE = AEAddress.parse(remoteConfig.getArchive());
        } catch (IllegalArgumentException e) {
        }
        archiveAddr = new AEAddressInput(getView(), R.id.archive_aet, R.id.archive_ip,
                R.id.archive_port, R.id.archive_test_conn_btn, archiveAE) {

            @Override
            protected void save(AEAddress addr) {
                remoteConfig.setArchive(addr.toString());
            }

        };
        AEAddress mwlAE = null;
        try {
            mwlAE = AEAddress.parse(remoteConfig.getMwl());
        } catch (IllegalArgumentException e) {
        }
        mwlAddr = new AEAddressInput(getView(), R.id.mwl_aet, R.id.mwl_ip, R.id.mwl_port,
                R.id.mwl_test_conn_btn, mwlAE) {

            @Override
            protected void save(AEAddress addr) {
                remoteConfig.setMwl(addr.toString());
            }

        };
        // The box is checked only when both addresses parsed and are equal; two unparsable
        // addresses leave it unchecked.
        sameAsArchive.setChecked(archiveAE != null && archiveAE.equals(mwlAE));
    }

    @Override
    public void save(Config config) {
        // The helpers write the archive and worklist addresses first, through their own save
        // overrides.
        archiveAddr.save();
        mwlAddr.save();
        final ConnectionConfig connectionConfig = config.get(ConnectionConfig.class);
        final RemoteConfig remoteConfig = config.get(RemoteConfig.class);
        connectionConfig.setAeTitle(localAet.getText().toString());
        // For example, "abc" or an empty field stores 10104.
        connectionConfig.setPort(parseInt(localPort.getText().toString(), DEFAULT_LOCAL_DICOM_PORT));
        remoteConfig.setHl7Host(hl7Host.getText().toString());
        remoteConfig.setHl7Port(parseInt(hl7Port.getText().toString(), DEFAULT_HL7_PORT));
        remoteConfig.setUseHL7(useHl7.isChecked());
        remoteConfig.setHl7App(hl7App.getText().toString());
        remoteConfig.setStoreArchive(storeArchive.isChecked());
        remoteConfig.setSortByName(mwlSortByName.isChecked());
        remoteConfig.setStoreFlash(storeFlash.isChecked());
        // The flash path is stored as the text of the selected storage item.
        remoteConfig.setFlashPath(storageSpinner.getSelectedItem().toString());
        remoteConfig.setDontSendVideosToArchive(dontStoreVideos.isChecked());
    }

}
