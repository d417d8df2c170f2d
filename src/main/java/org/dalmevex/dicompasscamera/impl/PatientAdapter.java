/*
 * Renders a list of Patient records as rows of the list_wsi layout. Each row shows the patient's
 * name, an "ID:" line with the birth date appended when one is known, and a sex icon chosen from
 * the recorded sex code. The date pattern is read once from string resources at construction and
 * reused for every row.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.ui.TextAwesome;

public class PatientAdapter extends ArrayAdapter<Patient> {
    /**
     * Built once in the constructor from the date_format resource and shared by every getView
     * call, so the pattern is parsed only once.
     */
    private DateFormat df;

    public PatientAdapter(Context context, List<Patient> objects) {
        super(context, R.layout.list_wsi, objects);
        df = new SimpleDateFormat(getContext().getString(R.string.date_format));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call; attachToRoot false leaves attaching the row to the
        // list view itself.
        View rowView = inflater.inflate(R.layout.list_wsi, parent, false);


        TextView nameView = (TextView) rowView.findViewById(R.id.wsi_description);
        TextView infoView = (TextView) rowView.findViewById(R.id.wsi_info);
        TextAwesome iconView = (TextAwesome) rowView.findViewById(R.id.wsi_icon);

        Patient pat = getItem(position);

        nameView.setText(pat.getName().toString());

        // For example, id 123 with a birth date gives "ID: 123 (formatted date)", and without one
        // just "ID: 123".
        String info = "ID: " + pat.getId();
        if (pat.getBirthDate() != null) {
            info += " (" + df.format(pat.getBirthDate()) + ")";
        }
        infoView.setText(info);
        // Sex codes are compared exactly: only "M" and "F" get gendered icons, and null, lower
        // case or any other value falls through to the neutral icon with the sex_other colour.
        // Putting the constant first means a null sex does not throw.
        if ("M".equals(pat.getSex())) {
            iconView.setText(R.string.fa_male);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_male));
        } else if ("F".equals(pat.getSex())) {
            iconView.setText(R.string.fa_female);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_female));
        } else {
            iconView.setText(R.string.fa_user);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_other));
        }
        return rowView;
    }
}
