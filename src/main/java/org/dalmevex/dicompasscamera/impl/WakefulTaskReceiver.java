/*
 * Hands each broadcast to SendService with a fresh integer id and keeps a partial wake lock under
 * that id in a static map until completeWakefulIntent is called with the same intent. The id
 * counter and the map are shared by both methods, and every access to them holds the map's
 * monitor. Ids are never 0, because 0 is the default that completeWakefulIntent reads when the
 * extra is absent.
 */
package org.dalmevex.dicompasscamera.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts SendService on its broadcast while holding a partial wake lock, so the device stays awake
 * until the send pass ends and SendService calls completeWakefulIntent.
 */
public class WakefulTaskReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(WakefulTaskReceiver.class);

    private static final String EXTRA_WAKE_LOCK_ID = "org.dalmevex.dicompasscamera.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Starts at 1 so that no issued id equals the absent-extra default of 0.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SendService.class);
        synchronized (activeWakeLocks) {
            int id = nextId++;
            // Once nextId passes Integer.MAX_VALUE it wraps to a negative value; resetting it to 1
            // keeps every id positive.
            if (nextId <= 0) {
                nextId = 1;
            }
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // The lock is taken only after the service start returned a component, so a failed
            // start leaves no lock held.
            if (context.startService(service) == null) {
                log.error("Unable to start SendService");
                return;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DicompassCamera:send");
            // Without reference counting, the single release in completeWakefulIntent frees the
            // lock however it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            activeWakeLocks.put(id, wakeLock);
        }
    }

    /**
     * Releases the wake lock taken for the intent onReceive started; false if it holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            // Removing the entry after release makes a second call with the same intent find
            // nothing and return false.
            wakeLock.release();
            activeWakeLocks.remove(id);
            return true;
        }
    }
}
