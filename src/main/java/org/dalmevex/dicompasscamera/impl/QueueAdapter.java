/*
 * Shows pending queue items as rows of the queue_item layout. Each row gets a description, a
 * readable file size, the creation time, the send-try count and a sex icon. Each row's delete
 * button is wired to the abstract deleteItem. Subclasses decide what removing an item means; the
 * adapter only passes along the item's primary key. The date-time pattern comes from string
 * resources once, at construction.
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
import org.dalmevex.dicompasscamera.ui.TextAwesome;
import org.dalmevex.lib.utils.StringUtils;

/**
 * Adapter for the send queue
 */
public abstract class QueueAdapter extends ArrayAdapter<QueueItem> {
    private List<QueueItem> items;
    private DateFormat df;

    public QueueAdapter(Context context, List<QueueItem> items) {
        super(context, R.layout.queue_item, items);
        df = new SimpleDateFormat(getContext().getString(R.string.date_time_format));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Final so the delete listener created below refers to this row's item.
        final QueueItem it = getItem(position);


        View rowView = inflater.inflate(R.layout.queue_item, parent, false);


        TextView descriptionView = (TextView) rowView.findViewById(R.id.lbl_description);
        TextView fileSizeView = (TextView) rowView.findViewById(R.id.lbl_filesize);
        TextView createdView = (TextView) rowView.findViewById(R.id.lbl_created);
        TextView triesView = (TextView) rowView.findViewById(R.id.lbl_tries);
        TextAwesome iconView = (TextAwesome) rowView.findViewById(R.id.item_icon);


        View deleteButton = rowView.findViewById(R.id.btn_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes only the database key; removing the row from the list or refreshing the
                // adapter is up to the subclass.
                QueueAdapter.this.deleteItem(it.getPk());
            }
        });

        descriptionView.setText(it.getDescription());
        // StringUtils.bytes turns the raw byte count into display text.
        fileSizeView.setText(StringUtils.bytes(it.getFileSize()));
        createdView.setText(df.format(it.getCreated()));
        // Produces, for example, "3×" for three send attempts.
        triesView.setText(String.format("%d×", it.getSendTries()));

        // Same mapping as the patient list: only an exact "M" or "F" picks a gendered icon, and
        // everything else, including null, gets the neutral one.
        if ("M".equals(it.getSex())) {
            iconView.setText(R.string.fa_male);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_male));
        } else if ("F".equals(it.getSex())) {
            iconView.setText(R.string.fa_female);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_female));
        } else {
            iconView.setText(R.string.fa_user);
            iconView.setTextColor(parent.getResources().getColor(R.color.sex_other));
        }
        return rowView;
    }

    /**
     * Receives the pk of the item whose delete button was clicked.
     */
    protected abstract void deleteItem(int pk);
}
