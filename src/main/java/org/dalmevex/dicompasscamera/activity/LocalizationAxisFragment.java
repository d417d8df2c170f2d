/*
 * Shows a list of the items of one localization axis of a body part, with a leading "unspecified"
 * entry, and reports the choice to the listener. newInstance packs the body part and axis index
 * into the arguments. onCreate reads them back and resolves the axis. The adapter and the
 * selection handler both shift positions by one to make room for the extra entry.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.config.BodyPart;
import org.dalmevex.dicompasscamera.config.Localization;
import org.dalmevex.dicompasscamera.config.LocalizationItem;

public class LocalizationAxisFragment extends ListSelectionFragment<LocalizationAxisFragment.OnLocalizationSelectedListener> {
    private static final String ARG_PART = "part";
    private static final String ARG_INDEX = "index";

    private BodyPart part;
    private int index;
    private Localization axis;

    public LocalizationAxisFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param part          defines localization body part and other item values
     * @param axisNo        defines which localization axis to process
     * @return A new instance of fragment LocalizationAxisFragment.
     */
    public static LocalizationAxisFragment newInstance(BodyPart part, int axisNo) {
        // Fails early, since onCreate dereferences the part without a check.
        if (part == null)
            throw new NullPointerException("BodyPart is null");

        LocalizationAxisFragment fragment = new LocalizationAxisFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PART, part);
        args.putInt(ARG_INDEX, axisNo);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            part = getArguments().getParcelable(ARG_PART);
            index = getArguments().getInt(ARG_INDEX);
            // The index must lie within the part's localization array, or this throws.
            axis = part.getLocalizations()[index];
        }
    }

    @Override
    protected ListAdapter createAdapter() {
        // One slot more than the axis has items. For example, 3 items give 4 rows: row 0 is the
        // placeholder and rows 1..3 hold items 0..2.
        String[] items = new String[axis.getItems().size()+1];
        for (int i = 1; i < items.length; i++)
            items[i] = axis.getItems().get(i-1).getName();

        items[0] = getString(R.string.unspecified_value);
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
    }

    @Override
    protected void onSelected(int position) {
        // Row 0 maps to a null item, meaning no value chosen; other rows undo the shift by one.
        mListener.onLocalizationSelected(part, index,
            (position == 0) ? null : axis.getItems().get(position - 1));
    }

    public interface OnLocalizationSelectedListener extends OnListFragmentDismissListener {
        void onLocalizationSelected(BodyPart part, int index, LocalizationItem item);
    }
}
