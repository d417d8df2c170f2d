/*
 * Callback receiving a storage commitment outcome and its event data.
 */
package org.dalmevex.dicompasscamera.net;

import org.dcm4che3.data.Attributes;

public interface StgCmtListener {

	public void stgCmtRetrieved(boolean success, Attributes data);
}
