/*
 * Measures upload speed and broadcasts it as a long extra named SPEED every 500 ms. A daemon
 * timer, started when the single shared instance is created, computes bytes per second. On newer
 * API levels it uses the change in the device's total transmitted bytes; on older ones it uses the
 * count fed by incOutBytes. Both paths and incOutBytes lock the instance.
 */
package org.dalmevex.dicompasscamera.net;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrafficMonitor {

	private static final Logger log = LoggerFactory
			.getLogger(TrafficMonitor.class);

	private static final long PERIOD = 500;

	public static final String SPEED = "SPEED";

	private static final TrafficMonitor instance = new TrafficMonitor();

	private Context context;

	private Long lastTimestamp = null;

	private long bytesOut;

	private long speedOut;

	private Long lastTxBytes;

	private Timer timer;

	private TrafficMonitor() {
		super();
		this.lastTimestamp = System.currentTimeMillis();
		this.timer = new Timer(true);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (TrafficMonitor.this) {
					long timeStamp = System.currentTimeMillis();
					long time = timeStamp - lastTimestamp;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						long txBytes = TrafficStats.getTotalTxBytes();
						if (lastTxBytes != null) {
							// Example: 250000 bytes over a 500 ms tick gives 250000 * 1000 / 500 =
							// 500000 bytes per second. On the first tick lastTxBytes is null, so
							// the previous speed, initially 0, is broadcast.
							speedOut = (txBytes - lastTxBytes) * 1000L / time;
						}
						lastTxBytes = txBytes;
						notifyUploadSpeed(speedOut);
					} else {
						speedOut = bytesOut * 1000L / time;
						// Resetting the counter makes each reading cover only the last interval.
						bytesOut = 0;
						notifyUploadSpeed(speedOut);
					}
					lastTimestamp = timeStamp;
				}
			}
		}, PERIOD, PERIOD);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public static TrafficMonitor getInstance() {
		return instance;
	}

	public void incOutBytes() {
		synchronized (this) {
			bytesOut++;
		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so after stop this shared instance broadcasts
	 * nothing more.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void notifyUploadSpeed(long speed) {
		// Broadcasts are skipped until setContext supplies a context.
		if (context != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("org.dalmevex.dicompasscamera.intent.action.NET_MON");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(SPEED, speed);
			context.sendBroadcast(broadcastIntent);
		}
	}
}
