/*
 * Reads one MLLP frame from a wrapped stream and returns its payload.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MLLPInputStream extends FilterInputStream
{
	private static final int START_BYTE = 11;
	private static final int END_BYTE = 28;
	
	private ByteArrayOutputStream bout = new ByteArrayOutputStream(512);


	public MLLPInputStream(InputStream in)
	{
		super(in);
	}

	public byte[] readMessage() throws IOException
	{
		try
		{
			int ch;
			// Bytes before START_BYTE are discarded; end of stream here returns null.
			while ((ch=in.read()) != START_BYTE)
			{
				if (ch == -1)
				{
					return null;
				}
			}
			// Stops at END_BYTE or end of stream; the byte after END_BYTE is left unread.
			while ((ch=in.read()) != END_BYTE && ch >= 0)
			{
				bout.write(ch);
			}
			return bout.toByteArray();
		}
		finally
		{
			 bout.reset();
		}
	}
	
}
