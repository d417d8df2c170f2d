/*
 * Wraps AsyncTask so that a WaitDialog is shown on the UI thread just before the background work
 * and dismissed just after it, unless noWaitDialog was set beforehand. Subclasses write
 * doInBackground and use the onStart and onDone hooks, because the pre- and post-execute methods
 * are final.
 */
package org.dalmevex.dicompasscamera.task;

import android.content.Context;
import android.os.AsyncTask;

import org.dalmevex.dicompasscamera.dialog.WaitDialog;

public abstract class DefaultTask<Param, Process, Result> extends AsyncTask<Param, Process, Result> {

    private Context ctx;

    private WaitDialog dialog;

    private boolean noWaitDialog;

    public WaitDialog getDialog() {
        return dialog;
    }

    public boolean isNoWaitDialog() {
        return noWaitDialog;
    }

    public void setNoWaitDialog(boolean noWaitDialog) {
        this.noWaitDialog = noWaitDialog;
    }

    public DefaultTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (!noWaitDialog) {
            dialog = new WaitDialog(ctx);
            dialog.show();
        }
        onStart();
    }

    protected void onStart() {

    }

    @Override
    protected final void onPostExecute(Result res) {
        super.onPostExecute(res);
        // The dialog is null when noWaitDialog was true at start, so only a dialog that was
        // actually shown gets dismissed.
        if (dialog != null) {
            dialog.dismiss();
        }
        onDone(res);
    }

    protected void onDone(Result res) {

    }

}
