package org.dalmevex.dicompasscamera.activity;

import android.view.View;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.R;

import roboguice.fragment.provided.RoboFragment;

/**
 * A page of a TabActivity (native fragment with RoboGuice view injection).
 */
public abstract class TabFragment extends RoboFragment {

    /**
     * Fills the section header (layout/separator) included under separatorId with a FontAwesome
     * icon and a title.
     */
    protected void setSeparator(View root, int separatorId, int faIconRes, int titleRes) {
        // separatorId is the id of the included header, not a view inside it. sep_icon and
        // sep_text are looked up within that header, so several headers can share one layout.
        View separator = root.findViewById(separatorId);
        ((TextView) separator.findViewById(R.id.sep_icon)).setText(faIconRes);
        ((TextView) separator.findViewById(R.id.sep_text)).setText(titleRes);
    }
}
