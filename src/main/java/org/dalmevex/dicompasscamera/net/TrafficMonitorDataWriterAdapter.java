package org.dalmevex.dicompasscamera.net;

import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.DataWriterAdapter;

/**
 * Writes the data set like DataWriterAdapter and counts its bytes in TrafficMonitor, which
 * reports the upload speed from them below API 18.
 */
public class TrafficMonitorDataWriterAdapter extends DataWriterAdapter {

	public TrafficMonitorDataWriterAdapter(Attributes data) {
		super(data);
	}

	@Override
	public void writeTo(OutputStream out, String tsuid) throws IOException {
		// Only the stream is wrapped. Encoding the data set in tsuid is left to DataWriterAdapter.
		super.writeTo(new TrafficMonitorOutputStream(out), tsuid);
	}
}
