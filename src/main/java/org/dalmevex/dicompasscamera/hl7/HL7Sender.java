/*
 * Sends one message per new TCP connection using MLLP framing and returns the peer's reply parsed
 * by HL7Msg.read.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.io.IOException;
import java.net.Socket;

public class HL7Sender
{
	private String host;
	private int port;
	private int timeout = 5000;

	
	public HL7Sender(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	public HL7Msg send(HL7Msg msg) throws IOException
	{
		try (Socket socket = new Socket(host, port))
		{
			// The timeout, in milliseconds and 5000 by default, bounds each blocking read of the
			// reply, not the connect.
			socket.setSoTimeout(timeout);
			try (MLLPInputStream in = new MLLPInputStream(socket.getInputStream()))
			{
				try (MLLPOutputStream out = new MLLPOutputStream(socket.getOutputStream()))
				{
					out.writeMessage(msg.getBytes());
					out.flush();
					return HL7Msg.read(in.readMessage());
				}
			}
		}
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

}
