package org.dalmevex.dicompasscamera.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

/**
 * Interface of DICOM query
 *
 */
public interface IQuery {
	/**
	 * Should perform query
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void performQuery() throws IOException, InterruptedException;

	/**
	 * Method is called on query result
	 * @param attrs
	 */
	void onResult(Attributes attrs);
}
