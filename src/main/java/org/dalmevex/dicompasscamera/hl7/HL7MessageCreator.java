/*
 * Base for builders that turn the configured procedure-close template into an HL7Msg;
 * createMessage fills the shared placeholders, then calls the subclass's templateReplacements for
 * the rest.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.dalmevex.lib.utils.StringUtils;

public abstract class HL7MessageCreator
{
	private DateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
	private String application = "Dicompass Camera";
	private String templateName;


	public HL7MessageCreator(String templateName)
	{
		this.templateName = templateName;
	}
	

	protected String str(String value)
	{
		return (value == null) ? "" : value;
	}

	protected String xpn(PN pn)
	{
		// Joins four name components with ^ in the order family, given, middle, prefix; a null PN
		// yields an empty field.
		return ((pn == null) ? "" : pn.getFamily() + "^" + pn.getGiven() + "^" + pn.getMiddle() + "^" + pn.getPreffix());
	}

	protected String date(Date date)
	{
		return (date == null) ? "" : dt.format(date);
	}
	
	
	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public HL7Msg createMessage(RemoteConfig rcfg)
	{
		HL7Encoding encoding = HL7Encoding.valueOf(rcfg.getHl7Encoding());
		String msg = rcfg.getHl7ProcedureClose();
		msg = msg.replace("{application}", str(application));
		msg = msg.replace("{encoding}", encoding.getHl7Name());
		msg = msg.replace("{now}", date(new Date()));
		// CRLF is collapsed before a lone LF is mapped, so "A\r\nB" gives "A\rB" rather than two
		// breaks.
		msg = templateReplacements(msg).replace("\r\n", "\r").replace('\n', '\r');
		
		// Runs after all substitutions so inserted patient text is converted too.
		if (encoding.isStripAccents())
		{
			msg = StringUtils.utf2ascii(msg);
		}
		
		return new HL7Msg(msg, encoding);
	}

	abstract protected String templateReplacements(String data);
}
