package org.dalmevex.dicompasscamera.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.NoPresentationContextException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-FIND client: proposes the subclass's SOP classes, sends the keys on the first one the remote
 * AE accepted and hands each match to onResult() until the final response. cancel() (also from
 * onResult) sends a C-CANCEL; setCancelAfter() does so after a number of matches.
 */
public abstract class AbstractQuery extends AbstractClient implements IQuery {

	private static final Logger log = LoggerFactory.getLogger(AbstractQuery.class);

	private Attributes keys = new Attributes();
	private int cancelAfter;
	private int matches;
	private volatile DimseRSPHandler rspHandler;

	/**
	 * SOP classes to propose, in order of preference.
	 */
	protected abstract String[] offerCuids();

	@Override
	protected void initAssociateReq(AAssociateRQ req) {
		for (String cuid : offerCuids())
			req.addPresentationContext(new PresentationContext(req.getNumberOfPresentationContexts() * 2 + 1, cuid,
					UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian));
	}

	protected void setKeys(Attributes keys) {
		this.keys = keys;
	}

	protected Attributes getKeys() {
		return keys;
	}

	/**
	 * Cancels the query after n matches; 0 = never.
	 */
	public void setCancelAfter(int n) {
		cancelAfter = n;
	}

	/**
	 * Runs the query and returns after its final response.
	 * @throws IOException if it failed or the association ended without a final response
	 */
	@Override
	public void performQuery() throws IOException, InterruptedException {
		// An array so the anonymous handler can set it. -1 means no response arrived, which then
		// fails as a non-success status.
		final int[] status = { -1 };
		NoPresentationContextException noPC = null;
		for (String cuid : offerCuids()) {
			// A new handler per SOP class with the next message ID. cancel() reads the volatile
			// field to reach the running one.
			rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
				@Override
				public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
					super.onDimseRSP(as, cmd, data);
					status[0] = cmd.getInt(Tag.Status, -1);
					// Only pending responses carry matches; any that arrive after cancel() are
					// dropped.
					if (Status.isPending(status[0]) && data != null && !isCancelled()) {
						onResult(data);
						if (cancelAfter > 0 && ++matches >= cancelAfter)
							AbstractQuery.this.cancel();
					}
				}
			};
			try {
				assoc.cfind(cuid, 0, keys, null, rspHandler);
			} catch (NoPresentationContextException e) {
				noPC = e;
				continue;
			}
			assoc.waitForOutstandingRSP();
			rspHandler = null;
			// Cancel counts as success, so a query stopped by cancel() or setCancelAfter returns
			// normally.
			if (status[0] != Status.Success && status[0] != Status.Cancel)
				throw new IOException("C-FIND to " + getRemoteApplicationEntityTitle() + " failed, status "
						+ Integer.toHexString(status[0]));
			return;
		}
		throw noPC;
	}

	/**
	 * Stops the running query: no more matches reach onResult and the remote AE is asked to
	 * cancel.
	 */
	@Override
	public void cancel() {
		if (isCancelled())
			return;
		super.cancel();
		DimseRSPHandler handler = rspHandler;
		if (handler != null) {
			try {
				handler.cancel(assoc);
			} catch (IOException e) {
				log.warn("Unable to cancel query to " + getRemoteApplicationEntityTitle(), e);
			}
		}
	}
}
