package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.dalmevex.dicompasscamera.config.BodyPart;

/**
 * Lists the body parts found under a touch on the body figure, by name.
 */
public class BodyPartsFragment extends ListSelectionFragment<BodyPartsFragment.OnBodyPartSelectedListener> {
    private static final String ARG_PARTS = "parts";

    private Parcelable[] parts;

    public static BodyPartsFragment newInstance(BodyPart[] parts) {
        BodyPartsFragment fragment = new BodyPartsFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(ARG_PARTS, parts);
        fragment.setArguments(args);
        return fragment;
    }

    public BodyPartsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parts = getArguments().getParcelableArray(ARG_PARTS);
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, parts);
    }

    @Override
    protected void onSelected(int position) {
        mListener.onBodyPartSelected((BodyPart) parts[position]);
    }

    public interface OnBodyPartSelectedListener extends OnListFragmentDismissListener {
        void onBodyPartSelected(BodyPart part);
    }
}
