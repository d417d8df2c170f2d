/*
 * Wraps a byte payload in an MLLP frame: START_BYTE before, END_BYTE and byte 13 after; the caller
 * must flush.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MLLPOutputStream extends FilterOutputStream
{
	private static final int START_BYTE = 11;
	private static final int END_BYTE = 28;
	
	public MLLPOutputStream(OutputStream out)
	{
		super(out);
	}

	public void writeMessage(byte[] msg) throws IOException
	{
		out.write(START_BYTE);
		out.write(msg);
		out.write(END_BYTE);
		out.write(13);
	}
}
