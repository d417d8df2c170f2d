/*
 * Builds the string used to decide whether two patient records are the same patient. One shared
 * instance holds flags that choose which parts go into the key: patient ID, issuer of that ID,
 * family name and given name. Another flag sets whether the key is upper-cased. getPatientMeta
 * pulls the parts from a Patient or from raw Attributes, and matchingStr joins them.
 * addPatientAttributes writes the same chosen parts into a target set.
 */
package org.dalmevex.dicompasscamera.data;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.dicom.PN;

public class PatientMatching {

   private static final PatientMatching instance = new PatientMatching();

   /**
    * Defaults give upper-cased keys built from ID and issuer only. Changes affect every caller,
    * including Patient.getUid.
    */
   private boolean caseInsensitive = true;
   private boolean pid = true;
   private boolean issuerOfPid = true;
   private boolean familyName = false;
   private boolean givenName = false;

   public static PatientMatching getInstance() {
      return instance;
   }

   private PatientMatching() {
   }

   public static class PatientMeta {
      public String id;
      public String issuer;
      public PN name;
   }

   /**
    * Joins the enabled parts with "-" and writes "?" for a missing one, e.g. ID "A1" with a null
    * issuer gives "A1-?". The dash is skipped while the builder is still empty, so an empty first
    * part adds no separator.
    */
   private String matchingStr(PatientMeta pat) {
      StringBuilder str = new StringBuilder();
      if (pid) {
         str.append(pat.id == null ? "?" : pat.id);
      }
      if (issuerOfPid) {
         if (str.length() > 0) {
            str.append("-");
         }
         str.append(pat.issuer == null ? "?" : pat.issuer);
      }
      if (familyName) {
         if (str.length() > 0) {
            str.append("-");
         }
         str.append(pat.name == null ? "?" : pat.name.getFamily());
      }
      if (givenName) {
         if (str.length() > 0) {
            str.append("-");
         }
         str.append(pat.name == null ? "?" : pat.name.getGiven());
      }
      return str.toString();
   }

   public PatientMeta getPatientMeta(Object obj) {
      PatientMeta pat = new PatientMeta();
      if (obj instanceof Patient) {
         Patient p = (Patient) obj;
         pat.id = p.getId();
         pat.issuer = p.getIssuerOfPid();
         pat.name = p.getName();
      } else if (obj instanceof Attributes) {
         Attributes dcm = (Attributes) obj;
         pat.id = dcm.getString(Tag.PatientID);
         pat.issuer = dcm.getString(Tag.IssuerOfPatientID);
         pat.name = PN.parse(dcm.getString(Tag.PatientName));
      } else {
         // Only Patient and Attributes are accepted; anything else, null included, reaches this
         // throw.
         throw new IllegalArgumentException(obj + " is not supported data type for patient matching");
      }
      return pat;
   }

   public String getMatchingString(Object obj) {
      // toUpperCase uses the default locale, and the key is built twice only through one branch.
      return caseInsensitive ? matchingStr(getPatientMeta(obj)).toUpperCase() : matchingStr(getPatientMeta(obj));
   }

   public void setCaseInsensitive(boolean caseInsensitive) {
      this.caseInsensitive = caseInsensitive;
   }

   public void setPid(boolean pid) {
      this.pid = pid;
   }

   public void setIssuerOfPid(boolean issuerOfPid) {
      this.issuerOfPid = issuerOfPid;
   }

   public void setFamilyName(boolean familyName) {
      this.familyName = familyName;
   }

   public void setGivenName(boolean givenName) {
      this.givenName = givenName;
   }

   public boolean isCaseInsensitive() {
      return caseInsensitive;
   }

   public boolean isPid() {
      return pid;
   }

   public boolean isIssuerOfPid() {
      return issuerOfPid;
   }

   public boolean isFamilyName() {
      return familyName;
   }

   public boolean isGivenName() {
      return givenName;
   }

   /**
    * Copies into attr only the parts that take part in matching. The name is taken as the raw
    * PatientName string from the patient's own attributes.
    */
   public void addPatientAttributes(Attributes attr, Patient pat) {
      if (pid) {
         attr.setString(Tag.PatientID, VR.LO, pat.getId());
      }
      if (issuerOfPid) {
         attr.setString(Tag.IssuerOfPatientID, VR.LO, pat.getIssuerOfPid());
      }
      if (familyName || givenName) {
         attr.setString(Tag.PatientName, VR.PN, pat.getAttributes().getString(Tag.PatientName));
      }
   }
}
