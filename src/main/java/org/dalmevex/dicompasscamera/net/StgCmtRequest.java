/*
 * Requests storage commitment for every Instance child of a working set item by sending one
 * N-ACTION that carries a transaction UID and the instances' SOP class and instance UIDs. Before
 * sending, the request registers itself under that transaction UID with the application entity's
 * result handler, which calls stgCmtRetrieved when the matching event report arrives. The
 * registration is undone whenever no event report can be expected.
 */
package org.dalmevex.dicompasscamera.net;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dalmevex.dicompasscamera.data.Instance;
import org.dalmevex.dicompasscamera.data.WorkingSetItem;

/**
 * Request Storage Commitment for sent WorkingSetItem
 *
 */
public abstract class StgCmtRequest extends AbstractClient implements StgCmtListener {

    /**
     * SOP class UID used both for the proposed presentation context and as the requested SOP class
     * of the N-ACTION.
     */
    private static final String CUID = "1.2.840.10008.1.20.1";

	private final String tuid;

	private final WorkingSetItem item;

	public StgCmtRequest(String tuid, WorkingSetItem item) {
		this.tuid = tuid;
		this.item = item;
	}

	@Override
	protected void initAssociateReq(AAssociateRQ req) {
		// Only one context is proposed, ID 1 with Implicit VR Little Endian, so the N-ACTION
		// depends on the peer accepting it.
		req.addPresentationContext(new PresentationContext(1, CUID, UID.ImplicitVRLittleEndian));
	}

	/**
	 * An empty list yields an empty Referenced SOP Sequence; each instance adds one item with its
	 * class and instance UID.
	 */
	public Attributes makeActionInfo(List<Instance> instances) {
        Attributes actionInfo = new Attributes(2);
        actionInfo.setString(Tag.TransactionUID, VR.UI, tuid);
        Sequence refSOPSeq = actionInfo.newSequence(Tag.ReferencedSOPSequence, instances.size());
        for (Instance inst : instances) {
	        Attributes refSOP = new Attributes(2);
	        refSOP.setString(Tag.ReferencedSOPClassUID, VR.UI, inst.getSopClass());
	        refSOP.setString(Tag.ReferencedSOPInstanceUID, VR.UI, inst.getUid());
	        refSOPSeq.add(refSOP);
        }
        return actionInfo;
	}

	public void send() throws IOException {
		Attributes actionInfo = makeActionInfo(item.getChildren(Instance.class));
		String tuid = actionInfo.getString(Tag.TransactionUID);
		// Registered before the request is sent, so an event report arriving right after the
		// response still finds this listener.
		DicompassAE.getInstance().getStgCmtResultHandler().addOutstandingResult(tuid, this);
		boolean answered = false;
		try {
	        // The message ID is fixed at 1, and the action is addressed to the push model SOP
	        // instance.
	        DimseRSP rsp = assoc.naction(CUID, UID.StorageCommitmentPushModelSOPInstance, 1, actionInfo, null);
	        if (rsp.next()) {
				answered = true;
				Attributes cmd = rsp.getCommand();
				int rspStatus = cmd.getInt(Tag.Status, -1);
				// A failure status removes the registration and surfaces as an IOException with
				// the status in hex; a success leaves it for the result handler to clear.
				if (rspStatus != Status.Success) {
					DicompassAE.getInstance().getStgCmtResultHandler().removeOutstandingResult(tuid);
					throw new IOException(String.format(
                            "Storage Commitment push model n-action returned status %04x (%s)",
							rspStatus, cmd.getString(Tag.ErrorComment)));
				}
	        }
		} catch (InterruptedException e) {
	        throw new IOException("Interrupted while waiting form DimseRSP", e);
		} finally {
			// Without a response no event report is awaited either, so the listener is removed.
			if (!answered)
				DicompassAE.getInstance().getStgCmtResultHandler().removeOutstandingResult(tuid);
		}
	}
}
