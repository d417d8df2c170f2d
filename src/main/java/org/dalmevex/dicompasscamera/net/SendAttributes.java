/*
 * Sends in-memory DICOM data sets by C-STORE over the association held in assoc. addItem() queues
 * each data set with its UIDs, transfer syntax and encoded length. initAssociateReq() proposes
 * presentation contexts for the items queued at that moment, so items must be added before the
 * request is built. send() stores items in order, and each response updates the success and error
 * counts and a byte-weighted progress percentage.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DataWriter;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.TagUtils;
import org.dalmevex.lib.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendAttributes extends AbstractSend
{
	private static final Logger log = LoggerFactory.getLogger(SendAttributes.class);
	

	/**
	 * size is the encoded length measured when the item is queued, and it weights progress.
	 */
	static class AttributesInfo {
		private Attributes attrs;
		private String cuid;
		private String iuid;
		private String tsuid;
		private int size;
	}

	private final List<AttributesInfo> items = new Vector<AttributesInfo>();
	/**
	 * totalSize sums every queued item's size. successSize sums the items answered with success or
	 * warning. Their ratio is the reported percentage.
	 */
	private long totalSize = 0;
	private long successSize = 0;

	private void send(final String cuid, String iuid, String ts, final Attributes data, final int size)
			throws IOException, InterruptedException {
		log.info("CStore " + StringUtils.bytes(data.calcLength(DicomEncodingOptions.DEFAULT, true)));
		assoc.cstore(cuid, iuid, getPriority(), createDataWriter(data), ts, rspHandler(data, size));
		log.info("CStore ends");
	}

	protected DataWriter createDataWriter(Attributes data) {
		return new DataWriterAdapter(data);
	}

	private DimseRSPHandler rspHandler(final Attributes sendData, final int sendDataSize) {
		// The handler is bound to the next message ID and keeps the data set and its size for the
		// response callback.
		return new DimseRSPHandler(assoc.nextMessageID()) {

			@Override
			public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
				super.onDimseRSP(as, cmd, data);
				onCStoreRSP(cmd, sendData.getString(Tag.PatientName), sendDataSize);
			}

		};
	}

	/**
	 * Warning statuses count as success. Example: with 300 bytes queued, a successful 100-byte
	 * item reports 33%.
	 */
	private void onCStoreRSP(Attributes cmd, String name, long size) {
		int status = cmd.getInt(Tag.Status, -1);
		log.info("Response handler: " + status);
		switch (status) {
		case Status.Success:
			successSize += size;
			success++;
			break;
		case Status.CoercionOfDataElements:
		case Status.ElementsDiscarded:
		case Status.DataSetDoesNotMatchSOPClassWarning:
			successSize += size;
			success++;
			log.warn("File " + name + " sent to " + getRemoteApplicationEntityTitle() + " with warning (status: "
					+ TagUtils.shortToHexString(status) + ")");
			break;
		default: 						// Any other status is a failure
			errors++;
			log.error("Unable to send file " + name + " to " + getRemoteApplicationEntityTitle() + " (status: "
					+ TagUtils.shortToHexString(status) + ")\n" + cmd);
			String errComment = cmd.getString(Tag.ErrorComment);
			if (errComment != null && !errComment.isEmpty())
				lastError = errComment;
			break;
		}
		// Skips the progress report when no bytes are queued, avoiding a division by zero.
		if (totalSize > 0)
			fireSendStatus((int) (successSize * 100L / totalSize), success, errors);
	}

	@Override
	protected void initAssociateReq(AAssociateRQ req) {
		for (AttributesInfo item : items) {
			// A pair already proposed is skipped. Context IDs are odd (count*2+1), so a first item
			// in explicit VR gets context 1 for implicit VR and context 3 for its own syntax.
			if (!req.containsPresentationContextFor(item.cuid, item.tsuid)) {
				// TODO: dont understand this: why we need implicitVR, if only one transfer syntax is wanted?
				if (!req.containsPresentationContextFor(item.cuid) && !item.tsuid.equals(UID.ImplicitVRLittleEndian))
					req.addPresentationContext(new PresentationContext(req.getNumberOfPresentationContexts() * 2 + 1,
							item.cuid, UID.ImplicitVRLittleEndian));
				req.addPresentationContext(new PresentationContext(req.getNumberOfPresentationContexts() * 2 + 1,
						item.cuid, item.tsuid));
			}
		}
	}

	@Override
	public void send() {
		// An association must already be open.
		if (assoc == null)
			throw new IllegalStateException("Connection is not opened");

		for (AttributesInfo item : items) {
			// Cancellation is checked only between items, so an item already being sent completes.
			if (isCancelled())
				break;
			try {
				send(item.cuid, item.iuid, item.tsuid, item.attrs, item.size);
			} catch (IOException e) {
				// An I/O failure counts as an error and is reported, and the loop moves on to the
				// next item.
				errors++;
				log.error("Error while sending file " + item.attrs.getString(Tag.PatientName) + " to "
						+ getRemoteApplicationEntityTitle(), e);
				fireSendStatus((int) (successSize * 100L / totalSize), success, errors);
			} catch (InterruptedException e) {
				// An interrupt stops the loop and stays set for the caller.
				log.warn("Sending interrupted");
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * Reads the SOP class and instance UIDs from the data set itself. tsuid is the syntax the item
	 * will be sent in, and its size is added to totalSize.
	 */
	public void addItem(Attributes data, String tsuid) {
		AttributesInfo item = new AttributesInfo();
		item.attrs = data;
		item.iuid = data.getString(Tag.SOPInstanceUID);
		item.cuid = data.getString(Tag.SOPClassUID);
		item.tsuid = tsuid;
		item.size = data.calcLength(DicomEncodingOptions.DEFAULT, true);
		totalSize += item.size;
		items.add(item);
	}
}
