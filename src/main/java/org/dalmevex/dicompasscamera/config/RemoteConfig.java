/*
 * Holds mutable settings for the archive, the mwl, HL7 messaging and flash storage, each with a
 * default; Lombok generates getters, setters, toString, equals and hashCode over all fields.
 */
package org.dalmevex.dicompasscamera.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.dalmevex.dicompasscamera.hl7.HL7Encoding;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class RemoteConfig {
    private String archive = "";
    private String mwl = "";
    private String hl7Host = "";
    private Integer hl7Port = 3200;
    private String hl7App = "HIS";
    private Boolean useHL7 = false;
    /**
     * Stored as the enum constant's name rather than the enum itself, defaulting to the name of
     * UTF_8.
     */
    private String hl7Encoding = HL7Encoding.UTF_8.name();
    /**
     * Four segments joined by newlines; the escaped backslash yields the field separators ^~\& in
     * MSH, and brace tokens such as {PatientID} stand in place of literal values.
     */
    private String hl7ProcedureClose = "MSH|^~\\&|{SendingApplicationName}|{SendingFacilityName}|{ReceivingApplicationName}|{ReceivingFacilityName}|{Now}||ORM^O01||P|2.3|||AL|NE|CZ|{Encoding}|\n" +
            "PID|||{PatientID}||{PatientFamilyName}^{PatientGivenName}^{PatientMiddleName}^{PatientNameSuffix}^{PatientNamePrefix}||{PatientBirthDate}|{PatientSex}||||||||\n" +
            "ORC|SC|{PlacerOrderNumber}|||CM||||||||\n" +
            "OBR||{PlacerOrderNumber}|{PlacerOrderNumber}||||||||||||||||||||||||||||||||||||||||";
    private Integer hl7Timeout = 10000;
    private String hl7SendingFacility = "";
    private String hl7ReceivingFacility = "";
    private String hl7SendingApp = "Dicompass";
    private Boolean dontSendVideosToArchive = false;
    private Boolean storeArchive = true;
    private Boolean storeFlash = false;
    private String flashPath = "";
    private Boolean sortByName = false;
}
