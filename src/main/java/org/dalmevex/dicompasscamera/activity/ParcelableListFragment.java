package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * List picker over parcelable values, shown by their toString().
 */
public class ParcelableListFragment extends ListSelectionFragment<ParcelableListFragment.OnParcelableSelectedListener> {
    private static final String ARG_VALUES = "values";

    private ArrayList<Parcelable> values;

    public static ParcelableListFragment newInstance(ArrayList<? extends Parcelable> values) {
        ParcelableListFragment fragment = new ParcelableListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_VALUES, values);
        fragment.setArguments(args);
        return fragment;
    }

    public ParcelableListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        values = getArguments().getParcelableArrayList(ARG_VALUES);
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, values);
    }

    @Override
    protected void onSelected(int position) {
        mListener.onParcelableSelected(values.get(position));
    }

    public interface OnParcelableSelectedListener extends OnListFragmentDismissListener {
        void onParcelableSelected(Parcelable value);
    }
}
