/*
 * Declares a callback that receives a dismissed list selection fragment.
 */
package org.dalmevex.dicompasscamera.activity;

public interface OnListFragmentDismissListener {
    void onListFragmentDismiss(ListSelectionFragment<?> fragment);
}
