/*
 * Renders each Study as a list row with a title line and an info line. The title is the
 * description, or else the localized "study" label followed by the ID when there is one. The info
 * line shows the creation date, the ID only when the description took the title, and the
 * modalities in parentheses. A new row view is inflated on every call; convertView is not reused.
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
import java.util.Calendar;
import java.util.List;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.data.Study;
import org.dalmevex.dicompasscamera.ui.TextAwesome;
import org.dalmevex.lib.utils.CollectionUtils;

public class StudyAdapter extends ArrayAdapter<Study> {

	/**
	 * Field initializers run after the superclass constructor, so getContext() is already
	 * available here; both patterns come from string resources.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format));
	private DateFormat dateTimeFormat = new SimpleDateFormat(getContext().getString(R.string.date_time_format));

	public StudyAdapter(Context context, List<Study> data) {
		super(context, R.layout.list_wsi, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_wsi, parent, false);
		TextView description = (TextView)rowView.findViewById(R.id.wsi_description);
		TextView info = (TextView)rowView.findViewById(R.id.wsi_info);
		TextAwesome icon = (TextAwesome)rowView.findViewById(R.id.wsi_icon);

		Study study = getItem(position);
		if(study.getDescription()!=null) {
			description.setText(study.getDescription());
		} else {
			if(study.getId()==null) {
				description.setText(getContext().getString(R.string.study));
			} else {
				description.setText(getContext().getString(R.string.study) + " " + study.getId());
			}
		}

		String infoText = "";
		if(study.getDate()!=null) {
			infoText += getContext().getString(R.string.study_created) + ": ";
			Calendar sd = Calendar.getInstance();
			sd.setTime(study.getDate());
			// A creation time of exactly 00:00:00 is taken as a date without time, so 00:00:00
			// uses date_format while 14:30:05 uses date_time_format. Milliseconds are not checked.
			if(sd.get(Calendar.HOUR_OF_DAY)==0 &&
					sd.get(Calendar.MINUTE)==0 &&
					sd.get(Calendar.SECOND)==0) {
				/* Date only */
				infoText += dateFormat.format(study.getDate());
			} else {
				/* Date and time */
				infoText += dateTimeFormat.format(study.getDate());
			}
		}
		// Keeps the ID out of the info line when it already appears in the title.
		if(study.getId()!=null && study.getDescription()!=null) {
			if(!infoText.isEmpty()) {
				infoText += " ";
			}
			infoText += getContext().getString(R.string.study_id) + ": " + study.getId();
		}
		// Modalities are joined with commas, e.g. ["XC","OT"] appends " (XC,OT)"; the leading
		// space is added even when infoText is still empty.
		if(study.getModalitiesInStudy().size()>0) {
			infoText += " (" + CollectionUtils.concat(study.getModalitiesInStudy(), ",") + ")";
		}
		info.setText(infoText);
		return rowView;
	}
}
