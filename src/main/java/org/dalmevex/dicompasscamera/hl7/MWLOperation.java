/*
 * Holds the patient and procedure values of a worklist-style HL7 message and substitutes them into
 * the template through HL7MessageCreator's templateReplacements hook, with subclasses supplying
 * the template name. The setters only store values and everything is rendered when createMessage
 * runs, so fields must be set before that call.
 */
package org.dalmevex.dicompasscamera.hl7;

import java.util.Date;

import org.dalmevex.dicompasscamera.dicom.PN;

public abstract class MWLOperation extends HL7MessageCreator
{
	/**
	 * Rendered through xpn, e.g. family Doe and given John with empty middle and prefix give
	 * "Doe^John^^".
	 */
	private PN patientName;
	private String patientId;
	private String patientSex;
	/**
	 * Dates render as yyyyMMddHHmmss through date(), and null gives an empty field.
	 */
	private Date patientBirthDate;
	private String modality;
	private String accNo;
	private String spsId;
	private String rpId;
	private String code;
	/**
	 * Any ^ in the meaning becomes @ when rendered so the value is not split into extra
	 * components.
	 */
	private String codeMeaning;
	private Date procedureDateTime;
	
	public MWLOperation(String templateName)
	{
		super(templateName);
	}

	/**
	 * Replacements run in sequence on the growing text, so text inserted by an earlier step is
	 * searched by later ones; any field left null becomes an empty string.
	 */
	protected String templateReplacements(String data)
	{
		return data
				.replace("{patientName}", xpn(patientName))
				.replace("{patientId}", str(patientId))
				.replace("{patientSex}", str(patientSex))
				.replace("{patientBirthDate}", date(patientBirthDate))
				.replace("{procedureDateTime}", date(procedureDateTime))
				.replace("{modality}", str(modality))
				.replace("{accNo}", str(accNo))
				.replace("{spsId}", str(spsId))
				.replace("{rpId}", str(rpId))
				.replace("{code}", str(code))
				.replace("{codeMeaning}", str(codeMeaning).replace('^', '@'))
				;
	}
	

	public PN getPatientName()
	{
		return patientName;
	}

	public void setPatientName(PN patientName)
	{
		this.patientName = patientName;
	}

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public String getPatientSex()
	{
		return patientSex;
	}

	public void setPatientSex(String patientSex)
	{
		this.patientSex = patientSex;
	}

	public String getModality()
	{
		return modality;
	}

	public void setModality(String modality)
	{
		this.modality = modality;
	}

	public String getAccNo()
	{
		return accNo;
	}

	public void setAccNo(String accNo)
	{
		this.accNo = accNo;
	}

	public String getSpsId()
	{
		return spsId;
	}

	public void setSpsId(String spsId)
	{
		this.spsId = spsId;
	}

	public String getRpId()
	{
		return rpId;
	}

	public void setRpId(String rpId)
	{
		this.rpId = rpId;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getCodeMeaning()
	{
		return codeMeaning;
	}

	public void setCodeMeaning(String codeMeaning)
	{
		this.codeMeaning = codeMeaning;
	}

	public Date getPatientBirthDate()
	{
		return patientBirthDate;
	}

	public void setPatientBirthDate(Date patientBirthDate)
	{
		this.patientBirthDate = patientBirthDate;
	}

	public Date getProcedureDateTime()
	{
		return procedureDateTime;
	}

	public void setProcedureDateTime(Date procedureDateTime)
	{
		this.procedureDateTime = procedureDateTime;
	}
}
