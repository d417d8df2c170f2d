/*
 * Edits patient metadata, worklist, autocomplete and output-tag settings stored in MetaDataConfig
 * and OutputDataConfig. onViewCreated attaches change listeners first and then calls load(). As a
 * result, the values load() sets pass through the same rules the user sees: a field can be
 * required only if it is shown, and the master switches enable or disable their dependent
 * controls. save() copies every control back into the two config sections without any extra
 * checks.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.MetaDataConfig;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;

import roboguice.inject.InjectView;

public class SettingMetaDataFragment extends SettingFragment {

    @InjectView(R.id.random_filenames)
    CheckBox randomFilenames;
    @InjectView(R.id.dont_store_patient_meta)
    CheckBox dontStorePatientMeta;
    @InjectView(R.id.additional_tags)
    EditText additionTags;
    @InjectView(R.id.gen_new_study_uid)
    CheckBox genNewStudyUid;
    @InjectView(R.id.filter_modality_value)
    EditText filterModalityValue;
    @InjectView(R.id.filter_modality)
    CheckBox filterModality;
    @InjectView(R.id.filter_status)
    CheckBox filterStatus;
    @InjectView(R.id.asciify)
    CheckBox asciify;
    @InjectView(R.id.add_rc_slash_while_typing)
    CheckBox addRcSlashWhileTyping;
    @InjectView(R.id.add_rc_slash)
    CheckBox addRcSlash;
    @InjectView(R.id.parse_rc)
    CheckBox parseRc;
    @InjectView(R.id.api_server)
    EditText apiServer;
    @InjectView(R.id.search_api)
    CheckBox searchApi;
    @InjectView(R.id.search_in_archive)
    CheckBox searchInArchive;
    @InjectView(R.id.numeric_pid)
    CheckBox numericPid;
    @InjectView(R.id.pid_code_prefix)
    EditText pidCodePrefix;
    @InjectView(R.id.allow_mwl)
    CheckBox allowMwl;
    @InjectView(R.id.allow_manual)
    CheckBox allowManual;
    @InjectView(R.id.accno_flag_req)
    CheckBox accnoReq;
    @InjectView(R.id.accno_flag_show)
    CheckBox accnoShow;
    @InjectView(R.id.bdate_flag_req)
    CheckBox bdayReq;
    @InjectView(R.id.bdate_flag_show)
    CheckBox bdayShow;
    @InjectView(R.id.sex_flag_req)
    CheckBox sexReq;
    @InjectView(R.id.sex_flag_show)
    CheckBox sexShow;
    @InjectView(R.id.mname_flag_req)
    CheckBox mnameReq;
    @InjectView(R.id.mname_flag_show)
    CheckBox mnameShow;
    @InjectView(R.id.gname_flag_req)
    CheckBox gnameReq;
    @InjectView(R.id.gname_flag_show)
    CheckBox gnameShow;
    @InjectView(R.id.fname_flag_req)
    CheckBox fnameReq;
    @InjectView(R.id.fname_flag_show)
    CheckBox fnameShow;
    @InjectView(R.id.output_modality)
    EditText outputModality;
    @InjectView(R.id.filter_to_date)
    CheckBox filterToDate;
    @InjectView(R.id.filter_to_aet)
    CheckBox filterToAet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_setting_meta_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setSeparator(view, R.id.sep_meta_man, R.string.fa_pencil, R.string.manual_entry);
        setSeparator(view, R.id.sep_meta_mwl, R.string.fa_calendar, R.string.worklist);
        setSeparator(view, R.id.sep_autocomplete, R.string.fa_pencil_square_o, R.string.autocomplete);
        setSeparator(view, R.id.sep_meta_other, R.string.fa_tag, R.string.other_meta);


        // Sex has no separate required rule. The required box simply copies the shown box, so
        // checking or unchecking "show" does the same to "required".
        sexShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                sexReq.setChecked(isChecked);
            }
        });

        // Turning the worklist option on or off enables or disables its two filter boxes.
        allowMwl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                setMWLEnabled(isChecked);
            }
        });

        // Turning manual entry on or off enables or disables the field checkboxes and the patient
        // ID options.
        allowManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                setManualEnabled(isChecked);
            }
        });

        searchApi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                apiServer.setEnabled(isChecked);
            }
        });


        // Links each field's show and required boxes so that "required" always implies "shown".
        // Sex is handled separately by the listener above.
        configureShowReq(fnameShow, fnameReq);
        configureShowReq(gnameShow, gnameReq);
        configureShowReq(mnameShow, mnameReq);
        configureShowReq(bdayShow, bdayReq);
        configureShowReq(accnoShow, accnoReq);


        // Runs after every listener is attached, so loading triggers the same coupling as user
        // clicks.
        load(((DicompassCamera)getActivity().getApplication()).getConfig());
    }

    /**
     * Keeps the rule required → shown in both directions. Checking req forces show on. Unchecking
     * show while req is on clears req. Unchecking req, or checking show, changes nothing else.
     */
    private void configureShowReq(final CheckBox show, final CheckBox req) {
        req.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    show.setChecked(true);
                }

            }
        });

        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (req.isChecked() && !isChecked) {
                    req.setChecked(false);
                }

            }
        });
    }

    /**
     * Sex-required and the accession-number boxes are not changed here, so their enabled state
     * does not follow manual entry.
     */
    private void setManualEnabled(boolean enabled) {
        bdayReq.setEnabled(enabled);
        bdayShow.setEnabled(enabled);
        gnameShow.setEnabled(enabled);
        gnameReq.setEnabled(enabled);
        fnameShow.setEnabled(enabled);
        fnameReq.setEnabled(enabled);
        mnameReq.setEnabled(enabled);
        mnameShow.setEnabled(enabled);
        sexShow.setEnabled(enabled);

        numericPid.setEnabled(enabled);
        pidCodePrefix.setEnabled(enabled);
        parseRc.setEnabled(enabled);
        searchInArchive.setEnabled(enabled);
    }

    /**
     * Affects only the two worklist filter boxes; the status and modality filters stay enabled.
     */
    private void setMWLEnabled(boolean enabled) {
        filterToAet.setEnabled(enabled);
        filterToDate.setEnabled(enabled);
    }

    /**
     * Required flags are set before shown flags on purpose, so the configureShowReq rule fixes the
     * combined result. For example, stored require=true and show=false: req on forces show on,
     * then show is set off, which clears req, so both end up off.
     */
    private void load(Config config) {
        MetaDataConfig pcfg = config.get(MetaDataConfig.class);
        OutputDataConfig ocfg = config.get(OutputDataConfig.class);

        bdayReq.setChecked(pcfg.getRequireBirthDate());
        fnameReq.setChecked(pcfg.getRequireFamilyName());
        gnameReq.setChecked(pcfg.getRequireGivenName());
        mnameReq.setChecked(pcfg.getRequireMiddleName());

        bdayShow.setChecked(pcfg.getShowBirthDate());
        fnameShow.setChecked(pcfg.getShowFamilyName());
        gnameShow.setChecked(pcfg.getShowGivenName());
        mnameShow.setChecked(pcfg.getShowMiddleName());
        sexShow.setChecked(pcfg.getShowSex());

        accnoReq.setChecked(pcfg.getRequireAccNo());
        accnoShow.setChecked(pcfg.getShowAccNo());

        // setChecked only notifies the listeners when the state actually changes. That is why
        // setManualEnabled and setMWLEnabled are also called directly further down, covering
        // values that are unchanged.
        allowManual.setChecked(pcfg.getAllowManual());
        allowMwl.setChecked(pcfg.getUseWorklist());

        numericPid.setChecked(pcfg.getPatientIdNumeric());
        pidCodePrefix.setText(pcfg.getScanPidPrefix());

        parseRc.setChecked(pcfg.getParseRC());
        // These settings are read as nullable Booleans; Boolean.TRUE.equals treats null as
        // unchecked.
        addRcSlash.setChecked(Boolean.TRUE.equals(pcfg.getAddRCSlash()));
        addRcSlashWhileTyping.setChecked(Boolean.TRUE.equals(pcfg.getAddRCSlashWhileTyping()));
        asciify.setChecked(Boolean.TRUE.equals(pcfg.getAsciify()));
        searchInArchive.setChecked(pcfg.getManualSearchInArchive());

        searchApi.setChecked(pcfg.getSearchViaApi());
        apiServer.setText(pcfg.getApiServer());

        filterToAet.setChecked(pcfg.getFilterToAET());
        filterToDate.setChecked(pcfg.getFilterToDate());
        filterStatus.setChecked(Boolean.TRUE.equals(pcfg.getFilterByStatus()));
        filterModality.setChecked(pcfg.getFilterModality());
        filterModalityValue.setText(pcfg.getFilterModalityValue());

        outputModality.setText(ocfg.getModality());

        setManualEnabled(pcfg.getAllowManual());
        setMWLEnabled(pcfg.getUseWorklist());
        // Sets sex-required to the shown-sex value, the same mirroring the sexShow listener
        // applies.
        sexReq.setChecked(pcfg.getShowSex());

        randomFilenames.setChecked(pcfg.getRandomFileNames());
        dontStorePatientMeta.setChecked(pcfg.getDontStorePatientData());
        genNewStudyUid.setChecked(pcfg.getNewStudyUID());

        additionTags.setText(ocfg.getAdditionalTags());
    }

    /**
     * Writes back each control's current state exactly as it is; the show/required rule has
     * already been applied by the listeners in the UI.
     */
    @Override
    public void save(Config config) {
        MetaDataConfig pcfg = config.get(MetaDataConfig.class);
        OutputDataConfig ocfg = config.get(OutputDataConfig.class);

        pcfg.setRequireBirthDate(bdayReq.isChecked());
        pcfg.setRequireFamilyName(fnameReq.isChecked());
        pcfg.setRequireGivenName(gnameReq.isChecked());
        pcfg.setRequireMiddleName(mnameReq.isChecked());

        pcfg.setShowBirthDate(bdayShow.isChecked());
        pcfg.setShowFamilyName(fnameShow.isChecked());
        pcfg.setShowGivenName(gnameShow.isChecked());
        pcfg.setShowMiddleName(mnameShow.isChecked());
        pcfg.setShowSex(sexShow.isChecked());

        pcfg.setSearchViaApi(searchApi.isChecked());
        pcfg.setApiServer(apiServer.getText().toString());

        pcfg.setShowAccNo(accnoShow.isChecked());
        pcfg.setRequireAccNo(accnoReq.isChecked());

        pcfg.setAllowManual(allowManual.isChecked());
        pcfg.setUseWorklist(allowMwl.isChecked());

        pcfg.setPatientIdNumeric(numericPid.isChecked());
        pcfg.setScanPidPrefix(pidCodePrefix.getText().toString());

        pcfg.setParseRC(parseRc.isChecked());
        pcfg.setAddRCSlash(addRcSlash.isChecked());
        pcfg.setAddRCSlashWhileTyping(addRcSlashWhileTyping.isChecked());
        pcfg.setAsciify(asciify.isChecked());
        pcfg.setManualSearchInArchive(searchInArchive.isChecked());

        pcfg.setFilterToAET(filterToAet.isChecked());
        pcfg.setFilterToDate(filterToDate.isChecked());

        pcfg.setRandomFileNames(randomFilenames.isChecked());
        pcfg.setDontStorePatientData(dontStorePatientMeta.isChecked());
        pcfg.setFilterByStatus(filterStatus.isChecked());

        pcfg.setFilterModality(filterModality.isChecked());
        pcfg.setFilterModalityValue(filterModalityValue.getText().toString());

        pcfg.setNewStudyUID(genNewStudyUid.isChecked());

        ocfg.setModality(outputModality.getText().toString());

        ocfg.setAdditionalTags(additionTags.getText().toString());
    }
}
