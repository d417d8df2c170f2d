/*
 * Snapshots the card before capture: it lists the context's directory and stores that list in the
 * context for FlashAirEndTask to compare against. It returns false if the listing fails.
 */
package org.dalmevex.dicompasscamera.flashair;

import android.content.Context;

import org.dalmevex.dicompasscamera.task.DefaultTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashAirBeginTask extends DefaultTask<FAContext, Void, Boolean> {
    private static final Logger log = LoggerFactory.getLogger(FlashAirBeginTask.class);

    public FlashAirBeginTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(FAContext... flashAirContexts) {
        // A wrong argument count throws instead of returning false.
        if (flashAirContexts.length != 1) {
            throw new IllegalArgumentException("Invalid usage, only one FlashAirContext allowed");
        }

        FAContext context = flashAirContexts[0];

        try {
            context.setOnStartFileNames(new FAListFiles(context.getDirectory()).execute(context).getFileNames());
        } catch (Exception e) {
            log.error("Unable to list file from FlashAir", e);
            return false;
        }

        return true;
    }
}
