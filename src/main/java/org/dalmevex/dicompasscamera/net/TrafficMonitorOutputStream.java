/*
 * Output stream wrapper that reports each written byte to the shared TrafficMonitor.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrafficMonitorOutputStream extends FilterOutputStream {

	private static final Logger log = LoggerFactory
			.getLogger(TrafficMonitorOutputStream.class);

	public TrafficMonitorOutputStream(OutputStream os) {
		super(os);
	}

	@Override
	public void write(int b) throws IOException {
		super.write(b);
		// FilterOutputStream routes array writes through this method, so every byte is counted.
		TrafficMonitor.getInstance().incOutBytes();
	}

	@Override
	public void close() throws IOException {
		super.close();
	}
}
