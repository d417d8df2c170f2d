/*
 * Shows an array of strings as a selectable list and reports the chosen value to a listener.
 * Optionally, the first entry stands for "no value" and is reported as null.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

public class StringListFragment extends ListSelectionFragment<StringListFragment.OnStringSelectedListener> {
    private static final String ARG_VALUES= "values";
    private static final String ARG_NULL_FIRST = "null-first";

    private String[] values;
    private boolean nullFirst;

    /**
     * Puts the values into the fragment's arguments so they are available again when the framework
     * recreates the fragment.
     */
    public static StringListFragment newInstance(String[] values, boolean nullFirst) {
        StringListFragment fragment = new StringListFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_VALUES, values);
        args.putBoolean(ARG_NULL_FIRST, nullFirst);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the values
     * come from the arguments.
     */
    public StringListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            values = getArguments().getStringArray(ARG_VALUES);
            nullFirst = getArguments().getBoolean(ARG_NULL_FIRST);
        }
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1, values);
    }

    @Override
    protected void onSelected(int position) {
        // With nullFirst set, position 0 reports null. For example, with values {"(none)", "A"},
        // tapping the first row gives null and tapping the second gives "A".
        mListener.onStringSelected(nullFirst && position == 0 ? null : values[position]);
    }

    public interface OnStringSelectedListener extends OnListFragmentDismissListener {
        void onStringSelected(String value);
    }
}
