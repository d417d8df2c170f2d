/*
 * bean holding the patient, study and series values written to the metadata file; Lombok @Data
 * generates its accessors, and XMLManager serialises it as an XMLPersistent.
 */
package org.dalmevex.dicompasscamera.impl;

import java.util.Date;

import lombok.Data;

import org.dalmevex.lib.persistence.xml.XMLPersistent;

@Data
public class MetaFile implements XMLPersistent
{
  private String    patientId;
  private String    issuerOfPatientId;
  private String    patientName;
  private String    patientSex;
  private Date      patientBirthDate;
  private String    studyDescription;
  private Date      studyDate;
  private String    studyId;
  private String    accessionNumber;
  private String    seriesDescription;
}
