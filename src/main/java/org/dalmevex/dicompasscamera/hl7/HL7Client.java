/*
 * Fills an HL7 text template with named values and sends it to the configured host, reporting
 * whether the reply accepted it. The constructor seeds sender and receiver names, setPatient and
 * set add or overwrite entries in one replacement map, and send adds the time, encoding, message
 * ID and, if the template asks, a study UID before substituting every {key} and handing the text
 * to HL7Msg and HL7Sender. Entries persist across sends, so a value set for one message stays in
 * later ones unless overwritten.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalmevex.dicompasscamera.config.RemoteConfig;
import org.dalmevex.dicompasscamera.data.Patient;
import org.dalmevex.dicompasscamera.dicom.UIDGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HL7Client
{
	private static final Logger logger = LoggerFactory.getLogger(HL7Client.class);

	/**
	 * Shared by all clients and raised once per send, whether or not the send succeeds.
	 */
	private static int msgId = 1;
	
	private RemoteConfig config;
	private HL7Sender sender;

	/**
	 * setPatient stores getId and the PN parts unchecked, so unlike set it can put nulls here;
	 * send skips those with a warning.
	 */
	private Map<String, String> replacements = new LinkedHashMap<>();
	private String error = null;

	/**
	 * Gives 14 digits, e.g. midnight on 2 Jan 1980 becomes 19800102000000.
	 */
	private DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public HL7Client(RemoteConfig config)
	{
		this.config = config;
		sender=new HL7Sender(config.getHl7Host(), config.getHl7Port());
		sender.setTimeout(config.getHl7Timeout());

		set("SendingFacilityName", config.getHl7SendingFacility());
		set("SendingApplicationName", config.getHl7SendingApp());
		set("ReceivingApplicationName", config.getHl7App());
		set("ReceivingFacilityName", config.getHl7ReceivingFacility());
	}
	
	public void setPatient(Patient patient)
	{
		replacements.put("PatientID", patient.getId());
		replacements.put("PatientFamilyName", patient.getName() != null ? patient.getName().getFamily() : "");
		replacements.put("PatientGivenName", patient.getName() != null ? patient.getName().getGiven() : "");
		replacements.put("PatientMiddleName", patient.getName() != null ? patient.getName().getMiddle() : "");
		replacements.put("PatientNameSuffix", patient.getName() != null ? patient.getName().getSuffix() : "");
		replacements.put("PatientNamePrefix", patient.getName() != null ? patient.getName().getPreffix() : "");
		replacements.put("PatientBirthDate", patient.getBirthDate() != null ? dateTimeFormat.format(patient.getBirthDate()) : "");
		replacements.put("PatientSex", patient.getSex() != null ? patient.getSex() : "");
	}
	
	public void set(String name, String value)
	{
		replacements.put(name, value == null ? "" : value);
	}

	public void set(String name, Date value)
	{
		replacements.put(name, value != null ? dateTimeFormat.format(value) : "");
	}

	public boolean send(String template)
	{
		// An unknown configured name makes valueOf throw before error is reset, so getError still
		// holds the previous result.
		HL7Encoding encoding = HL7Encoding.valueOf(config.getHl7Encoding());

		error = null;
		set("Now", dateTimeFormat.format(new Date()));
		set("Encoding", encoding.getHl7Name());
		set("MessageID", Integer.toString(msgId));
		if (template.contains("{StudyUID}"))	// StudyUID is not set by default
		{
			set("StudyUID", UIDGenerator.getInstance().generate());
		}
		msgId++;
		// Keys are replaced literally one after another in insertion order, so placeholders with
		// no entry stay in the text.
		for (Map.Entry<String, String> entry : replacements.entrySet())
		{
			if (entry.getValue() != null)
			{
				template = template.replace("{" + entry.getKey() + "}", entry.getValue());
			}
			else
			{
				logger.warn("Null value in HL7 message: " + entry.getKey());
			}
		}
		logger.debug("Sending HL7 message:\n" + template);
		// HL7Msg splits on CR or LF and rejoins with CR, so the template may use either line
		// ending.
		HL7Msg msg = new HL7Msg(template, encoding);
		try
		{
			HL7Msg rsp = sender.send(msg);
			// Anything other than "AA" in MSA-1 counts as failure; the error text comes from
			// MSA-3, or is the MSA-1 code when MSA-3 is missing.
			if (!"AA".equals(rsp.get("MSA").getItem(1)))
			{
				error = rsp.get("MSA").getItem(3) != null ? rsp.get("MSA").getItem(3) : rsp.get("MSA").getItem(1);
				logger.warn("HL7 error response: " + error);
			}
		}
		catch (Exception e)
		{
			logger.warn("HL7 client connection problem", e);
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return (error == null);
	}
	
	public String getError()
	{
		return error;
	}
}
