package org.dalmevex.dicompasscamera.activity;

import android.app.ListFragment;

/**
 * A list page of a TabActivity (native list fragment).
 */
public abstract class TabListFragment extends ListFragment {
}
