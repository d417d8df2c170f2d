package org.dalmevex.dicompasscamera.config;

import lombok.Data;

/**
 * Patient and study metadata settings: which ways of choosing a patient are offered, which
 * manual-entry fields are shown and required, worklist filters, and what is done to the data
 * before sending. Flags are boxed for getX() accessors; all have non-null defaults because most
 * callers unbox them.
 */
@Data
public class MetaDataConfig {
	private Boolean useWorklist = false;
	private Boolean allowManual = true;

	/**
	 * Worklist query filters. filterModalityValue is the modality string that goes with
	 * filterModality.
	 */
	private Boolean filterToDate = true;
	private Boolean filterToAET = false;
	private Boolean filterByStatus = false;
	private Boolean filterModality = false;
	private String filterModalityValue = "";

	private Boolean newStudyUID = false;
	private Boolean randomFileNames = false;
	private Boolean dontStorePatientData = false;

	private Boolean searchViaApi = false;
	private String apiServer = "";
	private Boolean manualSearchInArchive = false;

	private Boolean patientIdNumeric = false;
	private String scanPidPrefix = "";

	/**
	 * The show* flags default to true and the require* flags to false, so a fresh config shows
	 * every manual field and demands none.
	 */
	private Boolean showBirthDate = true;
	private Boolean showFamilyName = true;
	private Boolean showGivenName = true;
	private Boolean showMiddleName = true;
	private Boolean showSex = true;
	private Boolean showAccNo = true;

	private Boolean requireBirthDate = false;
	private Boolean requireFamilyName = false;
	private Boolean requireGivenName = false;
	private Boolean requireMiddleName = false;
	private Boolean requireAccNo = false;

	/**
	 * One of "M", "F", "O", the letters of the manual entry's sex spinner.
	 */
	private String defaultSex = "O";
	/**
	 * Issuer of Patient ID given to manually entered patients; null for none.
	 */
	private String issuerOfPid;

	/**
	 * Czech birth number handling: sex and birth date from the patient ID, and the slash after
	 * its sixth digit on sending or while typing.
	 */
	private Boolean parseRC = false;
	/**
	 * Slash after the sixth digit, e.g. 8001011234 becomes 800101/1234.
	 */
	private Boolean addRCSlash = false;
	private Boolean addRCSlashWhileTyping = false;
	private Boolean asciify = false;
}
