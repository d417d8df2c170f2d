package org.dalmevex.dicompasscamera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalmevex.dicompasscamera.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * A list to pick one item from, shown over the host activity in a container. A pick goes to
 * onSelected; a tap beside the list tells the host (T) that the list was dismissed. The host
 * activity must implement T.
 */
public abstract class ListSelectionFragment<T extends OnListFragmentDismissListener> extends RoboFragment {

    @InjectView(R.id.screen)
    View screen;

    @InjectView(R.id.list)
    ListView list;

    protected T mListener;

    protected abstract ListAdapter createAdapter();

    protected abstract void onSelected(int position);

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (T) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list.setAdapter(createAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelected(position);
            }
        });
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentDismiss(ListSelectionFragment.this);
            }
        });
    }

    /**
     * Replaces whatever the container shows with this list; it slides in from the right, or from
     * the left when going back.
     */
    public void show(FragmentActivity activity, int containerId, boolean back) {
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(back ? android.R.anim.slide_in_left : R.anim.slide_in_right,
                        back ? android.R.anim.slide_out_right : R.anim.slide_out_left)
                .replace(containerId, this)
                .commit();
    }

    /**
     * Removes this list, sliding it out to the right, or to the left when going forward.
     */
    public void hide(boolean back) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(0, back ? android.R.anim.slide_out_right : R.anim.slide_out_left)
                .remove(this)
                .commit();
    }
}
