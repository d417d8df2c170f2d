/*
 * Maps each supported character set to the name written into and read back from HL7 headers and to
 * the Java charset used for bytes; stripAccents marks the sets for which HL7MessageCreator
 * converts text to ASCII first.
 */
package org.dalmevex.dicompasscamera.hl7;

public enum HL7Encoding
{
	ASCII("ascii", "US-ASCII", true),
	ISO_8859_1("8859/1", "ISO-8859-1", true),
	ISO_8859_2("8859/2", "ISO-8859-2", false),
	UTF_8("UNICODE UTF-8", "UTF-8", false)
	;

	private String hl7Name;
	private String javaName;
	private boolean stripAccents;
	
	private HL7Encoding(String hl7Name, String javaName, boolean stripAccents)
	{
		this.hl7Name = hl7Name;
		this.javaName = javaName;
		this.stripAccents = stripAccents;
	}

	public String getHl7Name()
	{
		return hl7Name;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public boolean isStripAccents()
	{
		return stripAccents;
	}

}
