/*
 * Models a patient node in the working-set tree and keeps a private DICOM attribute set in step
 * with its fields. Setters write both the field and the tag. Most of them ignore null, but
 * setIssuerOfPid writes it through and setBirthDate clears the date. Its uid is not stored; the
 * shared PatientMatching object computes it, so it changes when that object's flags change.
 * loadFromDicomObject copies the registry's patient tags, then refills the fields through the
 * setters.
 */
package org.dalmevex.dicompasscamera.data;

import java.text.Collator;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.dicom.IODRegistry;
import org.dalmevex.dicompasscamera.dicom.PN;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Patient extends WorkingSetItem implements DICOMPersistent, AttributesContainer {

   public static final String IOD_REGISTRY_NAME = "patient"; //$NON-NLS-1$

   /**
    * Codes for female, male and other, as used in the PatientSex tag.
    */
   public static final String SEX_FEMALE = "F";
   public static final String SEX_MALE = "M";
   public static final String SEX_OTHER = "O";

   private static final Logger logger = LoggerFactory.getLogger(Patient.class);

   private String sex;
   private PN name;
   private String issuerOfPid;
   private String id;

   private Date birthDate;

   private final Attributes attrs = new Attributes();

   public Patient() {
      attrs.setSpecificCharacterSet("ISO_IR 192"); //$NON-NLS-1$
      // Birth date starts as an empty DA value so the tag is present even when unknown.
      attrs.setString(Tag.PatientBirthDate, VR.DA, "");
   }

   @Override
   public int compareTo(WorkingSetItem o) {
      if (o instanceof Patient) {
         // Sorts by the name's text using the default-locale Collator; non-Patient items compare
         // as -1.
         return Collator.getInstance().compare(name.toString(), ((Patient) o).name.toString());
      }
      return -1;
   }

   @Override
   public String toString() {
      return name + " (ID: " + getId() + ")";
   }

   @Override
   public String getUid() {
      // The key depends on the current PatientMatching flags, e.g. ID 123 with no issuer gives
      // "123-?" under the defaults.
      return PatientMatching.getInstance().getMatchingString(this);
   }

   /**
    * @return name of patient
    * @category getter
    */
   public PN getName() {
      return this.name;
   }

   /**
    * @return ID of patient
    * @category getter
    */
   public String getId() {
      return this.id;
   }

   /**
    * @param id
    *           ID of patient
    * @category setter
    */
   public void setId(String id) {
      if (id != null) {
         this.id = id;
         attrs.setString(Tag.PatientID, VR.LO, this.id);
      }
   }

   /**
    * @return sex of patient
    * @category getter
    */
   public String getSex() {
      return this.sex;
   }

   /**
    * @param sex
    *           sex of patient
    * @category setter
    */
   public void setSex(String sex) {
      if (sex != null) {
         this.sex = sex;
         attrs.setString(Tag.PatientSex, VR.CS, this.sex);
      }
   }

   /**
    * @return birth date of patient
    * @category getter
    */
   public Date getBirthDate() {
      return this.birthDate;
   }

   /**
    * @param birthDate
    *           birth date of patient
    * @category setter
    */
   public void setBirthDate(Date birthDate) {
      if (birthDate != null) {
         this.birthDate = birthDate;
         attrs.setDate(Tag.PatientBirthDate, VR.DA, birthDate);
      } else {
         this.birthDate = null;
         attrs.setString(Tag.PatientBirthDate, VR.DA, "");
      }
   }

   /**
    * @param name
    *           name of patient
    * @category setter
    */
   public void setName(PN name) {
      if (name != null) {
         this.name = name;
         attrs.setString(Tag.PatientName, VR.PN, this.name.toDICOMString());
      }
   }

   /**
    * @return issuer of patient's ID
    * @category getter
    */
   public String getIssuerOfPid() {
      return this.issuerOfPid;
   }

   /**
    * @param issuerOfPid
    *           issuer of patient's ID
    * @category setter
    */
   public void setIssuerOfPid(String issuerOfPid) {
      this.issuerOfPid = issuerOfPid;
      // Unlike the other setters here, null is written through to the field and the tag.
      attrs.setString(Tag.IssuerOfPatientID, VR.LO, this.issuerOfPid);
   }

   @Override
   public void loadFromDicomObject(Attributes dicomObj) {
      attrs.addSelected(dicomObj, IODRegistry.getInstance().get(IOD_REGISTRY_NAME).getAttributes());
      // addSelected runs first, so the setters then overwrite the copied key tags. Setters that
      // ignore null keep whatever field value was already there.
      setId(dicomObj.getString(Tag.PatientID));
      setIssuerOfPid(dicomObj.getString(Tag.IssuerOfPatientID));
      setName(PN.parse(dicomObj.getString(Tag.PatientName)));
      setSex(dicomObj.getString(Tag.PatientSex));
      // A missing birth date arrives as null and is stored as an empty value.
      setBirthDate(dicomObj.getDate(Tag.PatientBirthDate));
   }

   @Override
   public void saveToDicomObject(Attributes save) {
      save.addAll(attrs);
   }

   @Override
   public Attributes getAttributes() {
      return this.attrs;
   }

   @Override
   public WorkingSetItem newInstance() {
      Patient p = new Patient();
      // The copy is rebuilt only from attrs, through loadFromDicomObject.
      p.loadFromDicomObject(attrs);
      return p;
   }

}
