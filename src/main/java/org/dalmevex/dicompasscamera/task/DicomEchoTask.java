/*
 * Sends a DICOM echo to the first given address on a background thread through the shared
 * DicompassAE instance and passes its Boolean result to onDone, with the inherited wait dialog
 * shown meanwhile.
 */
package org.dalmevex.dicompasscamera.task;

import android.app.ProgressDialog;
import android.content.Context;

import org.dalmevex.dicompasscamera.net.AEAddress;
import org.dalmevex.dicompasscamera.net.DicompassAE;

public class DicomEchoTask extends DefaultTask<AEAddress, Void, Boolean> {

    private ProgressDialog dialog;

    public DicomEchoTask(Context ctx) {
        super(ctx);
    }

    @Override
    protected Boolean doInBackground(AEAddress... params) {
        return DicompassAE.getInstance().echo(params[0]);
    }


}
