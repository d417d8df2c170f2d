/*
 * A settings tab that edits how series and study descriptions are produced and which body parts
 * are enabled. onViewCreated wires the listeners and fills both spinners. It builds one checkbox
 * per body part name from the BodyParts section, then copies the saved values from the shared
 * Config into the widgets; save writes them back. The position of the description-mode spinner
 * decides which inputs are enabled. The checkBoxes map is shared by the building, loading,
 * selection-button and saving code, so the checkboxes must be built before checks are applied to
 * them.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.BodyPart;
import org.dalmevex.dicompasscamera.config.BodyParts;
import org.dalmevex.dicompasscamera.config.CategConfig;
import org.dalmevex.dicompasscamera.config.Config;
import org.dalmevex.dicompasscamera.config.OutputDataConfig;
import org.dalmevex.dicompasscamera.util.UIUtils;
import org.dalmevex.lib.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class SettingCategFragment extends SettingFragment {

    private static final Logger log = LoggerFactory.getLogger(SettingCategFragment.class);

    /**
     * Profile names shown in the profile spinner; a spinner position indexes this array, and the
     * chosen name is handed to BodyParts.setProfile.
     */
    private static final String[] BODY_PART_PROFILES =
            new String[] { "default", "university_of_miami", "cestina" };

    /**
     * The mode constants match positions in the series_descr_modes spinner, and the stored
     * CategConfig mode is used directly as that position.
     */
    private static final int MODE_MANUAL = 0;

    private static final int MODE_WIZARD = 1;

    private static final int MODE_TAGS = 2;

    @InjectView(R.id.series_description)
    EditText seriesDescr;

    @InjectView(R.id.study_descr)
    EditText studyDescr;

    @InjectView(R.id.study_descr_same)
    CheckBox studyDescrSame;

    @InjectView(R.id.series_descr_mode)
    Spinner seriesDescrMode;

    @InjectView(R.id.pathologies)
    EditText pathologies;

    @InjectView(R.id.body_parts)
    LinearLayout bodyParts;

    @InjectView(R.id.btn_sel_all)
    Button btnSelAll;

    @InjectView(R.id.btn_sel_none)
    Button btnSelNone;

    @InjectView(R.id.btn_sel_invert)
    Button btnSelInvert;

    @InjectView(R.id.body_profile)
    Spinner bodyProfileSpinner;

    /**
     * Maps each body part name to its checkbox; initBodyParts clears and refills it whenever the
     * profile changes.
     */
    private Map<String, CheckBox> checkBoxes = new HashMap<String, CheckBox>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_categ, container, false);
    }

    /**
     * Manual mode enables only the series description, wizard mode enables only pathologies and
     * body parts, and tags mode (2) disables all of them.
     */
    private void setSeriesDescrMode(int mode) {
        seriesDescr.setEnabled(mode == MODE_MANUAL);
        pathologies.setEnabled(mode == MODE_WIZARD);
        // The layout's enabled flag is stored here so that checkboxes created later by
        // initBodyParts can copy it.
        bodyParts.setEnabled(mode == MODE_WIZARD);
        for (CheckBox chk : checkBoxes.values()) {
            chk.setEnabled(mode == MODE_WIZARD);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSeparator(view, R.id.sep_stuser_descr, R.string.fa_tags, R.string.sep_stuser_descr);

        studyDescrSame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                studyDescr.setEnabled(!isChecked);
            }
        });
        seriesDescrMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setSeriesDescrMode(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                setSeriesDescrMode(MODE_MANUAL);
            }
        });
        // Both spinners get their items before load, so the setSelection calls in load have
        // positions to select.
        UIUtils.setBasicSpinner(bodyProfileSpinner, getActivity(), BODY_PART_PROFILES);
        UIUtils.setBasicSpinner(seriesDescrMode, getActivity(), R.array.series_descr_modes);
        final Config config = ((DicompassCamera) getActivity().getApplication()).getConfig();
        // Checkboxes must exist before load, because loadEnabledBodyParts looks them up by name.
        initBodyParts(config);
        load(config);

        // The all, none and invert buttons act only on the checkboxes built for the current
        // profile.
        btnSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (CheckBox box : checkBoxes.values()) {
                    box.setChecked(true);
                }
            }
        });
        btnSelNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (CheckBox box : checkBoxes.values()) {
                    box.setChecked(false);
                }
            }
        });
        btnSelInvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (CheckBox ch : checkBoxes.values()) {
                    ch.setChecked(!ch.isChecked());
                }
            }
        });
        // Switching the profile reloads the body part list and rebuilds the checkboxes
        bodyProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // The shared BodyParts section is cleared and reloaded for the new profile. If
                // loading throws, the error is only logged and the list is rebuilt from whatever
                // is left, which may be empty.
                BodyParts bpcfg = config.get(BodyParts.class);
                bpcfg.clear();
                bpcfg.setProfile(BODY_PART_PROFILES[position]);
                try {
                    bpcfg.load();
                } catch (Throwable t) {
                    log.warn("Unable to load body parts", t);
                }
                initBodyParts(config);
                // Checks are re-applied from the saved CategConfig, so checks changed on screen
                // but not yet saved are lost when the profile switches.
                loadEnabledBodyParts(config.get(CategConfig.class));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initBodyParts(Config config) {
        bodyParts.removeAllViews();
        checkBoxes.clear();
        List<String> parts = new ArrayList<String>();
        for (BodyPart part : config.get(BodyParts.class).getParts()) {
            parts.add(part.getName());
        }
        // Sorting by name makes the display order independent of the order in the config.
        Collections.sort(parts);
        for (String part : parts) {
            CheckBox checkbox = new CheckBox(getActivity());
            checkbox.setText(part);
            // A rebuilt list keeps the enabled state that the description mode gave the list.
            checkbox.setEnabled(bodyParts.isEnabled());
            bodyParts.addView(checkbox);
            checkBoxes.put(part, checkbox);
        }
    }

    private void checkAllBodyParts(boolean checked) {
        for (CheckBox chk : checkBoxes.values()) {
            chk.setChecked(checked);
        }
    }

    /**
     * An empty map returns true, so a profile with no body parts is saved as "*".
     */
    private boolean isCheckedAll() {
        for (CheckBox chk : checkBoxes.values()) {
            if (!chk.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a profile name into a spinner position; for example, "cestina" gives 2, and a null or
     * unknown name falls back to 0.
     */
    private int getSelectedProfile(String profile) {
        if (profile != null) {
            for (int i = 0; i < BODY_PART_PROFILES.length; i++) {
                if (profile.equals(BODY_PART_PROFILES[i])) {
                    return i;
                }
            }
        }
        return 0;
    }

    // "*" means all body parts, otherwise a ';'-separated list of names
    private void loadEnabledBodyParts(CategConfig cfg) {
        if ("*".equals(cfg.getBodyParts())) {
            checkAllBodyParts(true);
        } else {
            checkAllBodyParts(false);
            // For example, "head;knee" checks the head and knee boxes. Unknown names are skipped.
            // Only the whole string is trimmed, so a space next to a ';' stays part of a name and
            // that name will not match.
            for (String part : cfg.getBodyParts().trim().split(";")) {
                CheckBox chk = checkBoxes.get(part);
                if (chk != null) {
                    chk.setChecked(true);
                }
            }
        }
    }

    private void load(Config config) {
        final CategConfig cfg = config.get(CategConfig.class);
        final OutputDataConfig ocfg = config.get(OutputDataConfig.class);
        final BodyParts bpcfg = config.get(BodyParts.class);
        seriesDescr.setText(ocfg.getSeriesDescription());
        studyDescr.setText(ocfg.getStudyDescriptions());
        pathologies.setText(cfg.getPathologies());
        // The mode is applied to the widgets directly rather than left to the spinner's selection
        // listener.
        seriesDescrMode.setSelection(cfg.getMode());
        setSeriesDescrMode(cfg.getMode());
        studyDescrSame.setChecked(ocfg.getStudyDescrSameAsSeries());
        // setChecked does not notify the listener when the value is unchanged, so the enabled
        // state is set explicitly here.
        studyDescr.setEnabled(!studyDescrSame.isChecked());
        bodyProfileSpinner.setSelection(getSelectedProfile(bpcfg.getProfile()));
        loadEnabledBodyParts(cfg);
    }

    @Override
    public void save(Config config) {
        final CategConfig cfg = config.get(CategConfig.class);
        final OutputDataConfig ocfg = config.get(OutputDataConfig.class);
        final BodyParts bpcfg = config.get(BodyParts.class);
        ocfg.setSeriesDescription(seriesDescr.getText().toString());
        ocfg.setStudyDescriptions(studyDescr.getText().toString());
        ocfg.setStudyDescrSameAsSeries(studyDescrSame.isChecked());
        // Pathologies are trimmed before saving, but the two description texts are stored as
        // typed.
        cfg.setPathologies(pathologies.getText().toString().trim());
        cfg.setMode(seriesDescrMode.getSelectedItemPosition());
        // The profile is stored as the text of the selected spinner item.
        bpcfg.setProfile(bodyProfileSpinner.getSelectedItem().toString());
        // All boxes checked are stored as "*". Otherwise the checked names are joined with ';',
        // for example "knee;head", in HashMap iteration order rather than sorted order.
        if (isCheckedAll()) {
            cfg.setBodyParts("*");
        } else {
            List<String> parts = new LinkedList<String>();
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                if (entry.getValue().isChecked()) {
                    parts.add(entry.getKey());
                }
            }
            cfg.setBodyParts(CollectionUtils.concat(parts, ";"));
        }
    }

}
