/*
 * Parses HL7 text into segments keyed by their first field and writes them back as CR-separated,
 * pipe-joined text in a chosen charset. read decodes received bytes by first peeking at the header
 * for the charset name, and Line gives index access to the fields of one segment.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalmevex.lib.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HL7Msg
{
	private static final String SEPARATOR = "|";
	private static final String SEPARATOR_REGEXP = "\\"+SEPARATOR;
	private static final Logger logger = LoggerFactory.getLogger(HL7Msg.class);
	private static final String LINE_BREAK = Character.toString((char) 13);

	/**
	 * Keyed by segment name, so a second segment with the same name replaces the first while
	 * keeping its position.
	 */
	private Map<String, Line> lines = new LinkedHashMap<>();
	private HL7Encoding encoding;

	
	public HL7Msg(String msg, HL7Encoding encoding)
	{
		this.encoding = encoding;
		String[] lines = msg.split("(" + LINE_BREAK + "|\n)");
		for (String s : lines)
		{
			// String.split drops trailing empty strings, so "MSA|AA||" yields only two items.
			String[] items = s.split(SEPARATOR_REGEXP);
			if (items.length > 0)
			{
				this.lines.put(items[0], new Line(items));
			}
		}
	}

	public Line get(String line)
	{
		return lines.get(line);
	}
	
	@Override
	public String toString()
	{
		return CollectionUtils.concat(lines.values(), LINE_BREAK);
	}

	public byte[] getBytes()
	{
		byte[] bytes;
		try
		{
			bytes = toString().getBytes(encoding.getJavaName());
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn("Unsupported encoding: " + encoding.getJavaName());
			bytes = toString().getBytes();
		}
		return bytes;
	}

	public static HL7Msg read(byte[] msg)
	{
		StringBuilder header = new StringBuilder();
		for (byte b : msg)
		{
			if (b == 13) break;
			if (b <= 127) header.append((char) b);
		}
		HL7Encoding encoding = HL7Encoding.ASCII;
		String[] headerParts = header.toString().split(SEPARATOR_REGEXP);
		// MSH-1 is the separator itself, so after splitting, index 17 holds MSH-18, the character
		// set; with fewer fields or no matching name the message is decoded as ASCII.
		if (headerParts.length >= 18)
		{
			for (HL7Encoding enc : HL7Encoding.values())
			{
				if (enc.getHl7Name().equals(headerParts[17]))
				{
					encoding = enc;
					break;
				}
			}
		}
		HL7Msg message;
		try
		{
			message = new HL7Msg(new String(msg, encoding.getJavaName()), encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn("Unsupported encoding: " + encoding.getJavaName());
			message = new HL7Msg(new String(msg), encoding);
		}
		return message;
	}

	public static class Line
	{
		private String[] items;

		public Line(String[] items)
		{
			this.items = items;
		}
		public String getItem(int idx)
		{
			// Indexes follow HL7 numbering because item 0 is the segment name, e.g. getItem(1) of
			// MSA is MSA-1; out of range gives null.
			return (idx >= 0 && idx < items.length) ? items[idx] : null;
		}
		@Override
		public String toString()
		{
			return CollectionUtils.concat(items, SEPARATOR);
		}
	}
}
