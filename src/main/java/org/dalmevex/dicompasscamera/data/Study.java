/*
 * Models a study node whose children are series, mirroring its fields into a private DICOM
 * attribute set. The add and remove overrides rebuild the set of modalities from the Series
 * children and write it to ModalitiesInStudy, so that tag follows the tree. Studies sort newest
 * first by date, then by numeric study ID when both IDs are all digits. An extra attribute set can
 * be attached, but it is kept apart from attrs and saveToDicomObject does not write it.
 */
package org.dalmevex.dicompasscamera.data;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.dicom.IODRegistry;

/**
 * Represents study in DICOM
 * 
 */
public class Study extends WorkingSetItem implements DICOMPersistent, AttributesContainer {

   public static final String IOD_REGISTRY_NAME = "study"; //$NON-NLS-1$

   private String uid;
   private String description;
   private Date date;
   private String id;
   private String accessionNumber;
   private Attributes extra;
   /**
    * Holds distinct modalities in first-seen order. Each rebuild replaces it with a new set, and
    * the getter hands out this live set.
    */
   private Set<String> modalitiesInStudy = new LinkedHashSet<String>();

   private final Attributes attrs = new Attributes();

   public Study() {
      attrs.setSpecificCharacterSet("ISO_IR 192"); //$NON-NLS-1$
      // An empty ID makes the StudyID tag present from the start.
      setId(""); //$NON-NLS-1$
   }

   public Study(String uid) {
      this();
      setUid(uid);
   }

   @Override
   public void add(WorkingSetItem child) {
      super.add(child);
      if (child instanceof Series) {
         updateModalitiesInStudy();
      }
   }

   @Override
   public boolean remove(WorkingSetItem child) {
      boolean res = super.remove(child);
      // Rebuilds whenever a Series is passed, whether or not it was actually removed.
      if (child instanceof Series) {
         updateModalitiesInStudy();
      }
      return res;
   }

   /**
    * Collects the non-null modalities of the Series children, e.g. CT, MR, CT gives [CT, MR], and
    * writes them as a multi-valued CS tag.
    */
   private void updateModalitiesInStudy() {
      Set<String> mods = new LinkedHashSet<String>();
      for (Series series : getChildren(Series.class)) {
         if (series.getModality() != null) {
            mods.add(series.getModality());
         }
      }
      modalitiesInStudy = mods;
      attrs.setString(Tag.ModalitiesInStudy, VR.CS, mods.toArray(new String[mods.size()]));
   }

   @Override
   public int compareTo(WorkingSetItem o) {
      if (o instanceof Study) {
         Study os = (Study) o;
         // equality
         if (uid != null && uid.equals(o.getUid())) {
            return 0;
         }
         // compare by study date
         else if (os.getDate() != null && getDate() != null) {
            // Later dates sort first, so the order is newest study first; equal or missing dates
            // fall through to the ID check.
            if (getDate().after(os.getDate())) {
               return -1;
            } else if (os.getDate().after(getDate())) {
               return 1;
            }
         }
         // compare by ID
         if (id != null && id.matches("^[0-9]+$") && os.id != null && os.id.matches("^[0-9]+$")) {
            // Both IDs are digits only here, so they compare as numbers, e.g. "9" before "12", and
            // "007" equals "7".
            long numId = Long.parseLong(id);
            long numIdO = Long.parseLong(os.id);
            return numId > numIdO ? 1 : (numId < numIdO ? -1 : 0);
         }
         // With no deciding key, two studies compare as equal.
         return 0;
      }
      return -1;
   }

   @Override
   public String toString() {
      // A null description is printed as "null" before the parent prefix is added.
      String txt = description;
      if (getParent() != null) {
         txt = getParent() + ":" + txt;
      }
      return txt;
   }

   @Override
   public String getUid() {
      return uid;
   }

   /**
    * @return ID of study
    * @category getter
    */
   public String getId() {
      return this.id;
   }

   /**
    * @param id
    *           ID of study
    * @category setter
    */
   public void setId(String id) {
      if (id != null) {
         this.id = id;
         attrs.setString(Tag.StudyID, VR.SH, this.id);
      }
   }

   /**
    * @return description of study
    * @category getter
    */
   public String getDescription() {
      return this.description;
   }

   /**
    * @param description
    *           description of study
    * @category setter
    */
   public void setDescription(String description) {
      if (description != null) {
         this.description = description;
         attrs.setString(Tag.StudyDescription, VR.LO, this.description);
      }
   }

   /**
    * @return date when was study created
    * @category getter
    */
   public Date getDate() {
      return this.date;
   }

   /**
    * @param date
    *           date when was study created
    * @category setter
    */
   public void setDate(Date date) {
      if (date != null) {
         this.date = date;
         // Stores date and time together through dcm4che's combined StudyDateAndTime tag.
         attrs.setDate(Tag.StudyDateAndTime, this.date);
      }
   }

   /**
    * @return maximum of series number in study
    */
   public int getMaxSeriesNumber() {
      int max = 0;
      // Scans children by index; the result is 0 when no Series child has a number.
      for (int i = 0; i < getChildCount(); i++) {
         if (getChild(i) instanceof Series) {
            Series series = (Series) getChild(i);
            if (series.getSeriesNumber() != null && series.getSeriesNumber() > max) {
               max = series.getSeriesNumber();
            }
         }
      }
      return max;
   }

   /**
    * @param uid
    *           UID of study
    * @category setter
    */
   public void setUid(String uid) {
      if (uid != null) {
         this.uid = uid;
         attrs.setString(Tag.StudyInstanceUID, VR.UI, this.uid);
      }
   }

   /**
    * @return accession number
    * @category getter
    */
   public String getAccessionNumber() {
      return this.accessionNumber;
   }

   /**
    * @param accessionNumber
    *           accession number
    * @category setter
    */
   public void setAccessionNumber(String accessionNumber) {
      if (accessionNumber != null) {
         this.accessionNumber = accessionNumber;
         attrs.setString(Tag.AccessionNumber, VR.SH, this.accessionNumber);
      }
   }

   @Override
   public void loadFromDicomObject(Attributes dicomObj) {
      attrs.addSelected(dicomObj, IODRegistry.getInstance().get(IOD_REGISTRY_NAME).getAttributes());
      setUid(dicomObj.getString(Tag.StudyInstanceUID));
      setDescription(dicomObj.getString(Tag.StudyDescription));
      setDate(dicomObj.getDate(Tag.StudyDateAndTime));
      setId(dicomObj.getString(Tag.StudyID));
      setAccessionNumber(dicomObj.getString(Tag.AccessionNumber));
      // Source modalities are added to the field set after it is rebuilt from the current
      // children. attrs keeps only the child-derived list written by that rebuild.
      String[] mods = dicomObj.getStrings(Tag.ModalitiesInStudy);
      if (mods != null && mods.length > 0) {
         updateModalitiesInStudy();
         for (String mod : mods) {
            modalitiesInStudy.add(mod);
         }
      }
   }

   @Override
   public void saveToDicomObject(Attributes save) {
      save.addAll(attrs);
   }

   @Override
   public Attributes getAttributes() {
      return this.attrs;
   }

   public Set<String> getModalitiesInStudy() {
      return this.modalitiesInStudy;
   }

   @Override
   public WorkingSetItem newInstance() {
      Study s = new Study();
      s.loadFromDicomObject(attrs);
      return s;
   }

   public void setExtra(Attributes extra) {
      // Held by reference and separate from attrs.
      this.extra = extra;
   }

   public Attributes getExtra() {
      return extra;
   }

}
