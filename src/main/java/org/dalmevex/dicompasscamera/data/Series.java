/*
 * Models a series node whose children are instances, with a private DICOM attribute set that the
 * setters keep in step. The add, remove and clear overrides keep a running count of Instance
 * children. Children must be changed through them for getInstanceCount to stay right. Series sort
 * by number, with unnumbered ones last. loadFromDicomObject copies the registry's series tags
 * before refilling the fields through the setters.
 */
package org.dalmevex.dicompasscamera.data;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.dicom.IODRegistry;

public class Series extends WorkingSetItem implements DICOMPersistent, AttributesContainer {

   public static final String IOD_REGISTRY_NAME = "series"; //$NON-NLS-1$

   public static final String BODY_PART = "body-part"; //$NON-NLS-1$
   public static final String DESCRIPTION = "description"; //$NON-NLS-1$

   private String description;
   private Integer seriesNumber;
   private String modality;
   private String uid;

   /**
    * Counts only Instance children and is kept up by add, remove and clear.
    */
   private int instanceCount = 0;

   private final Attributes attrs = new Attributes();

   public Series() {
      attrs.setSpecificCharacterSet("ISO_IR 192"); //$NON-NLS-1$
   }

   @Override
   public void add(WorkingSetItem child) {
      super.add(child);
      if (child instanceof Instance) {
         ++instanceCount;
      }
   }

   @Override
   public boolean remove(WorkingSetItem child) {
      boolean res = super.remove(child);
      // Decrements only when the child was really removed, so a repeated remove leaves the count
      // alone.
      if (res && child instanceof Instance) {
         --instanceCount;
      }
      return res;
   }

   @Override
   public void clear() {
      super.clear();
      instanceCount = 0;
   }

   public int getInstanceCount() {
      return instanceCount;
   }

   @Override
   public int compareTo(WorkingSetItem o) {
      if (o instanceof Series) {
         // Numbered series come before unnumbered ones, and two unnumbered ones are equal.
         // Numbered ones sort ascending, e.g. 2 before 10. Non-Series items compare as -1.
         if (seriesNumber == null && ((Series) o).seriesNumber != null) {
            return 1;
         } else if (seriesNumber != null && ((Series) o).seriesNumber == null) {
            return -1;
         } else if (seriesNumber == null && ((Series) o).seriesNumber == null) {
            return 0;
         } else {
            return seriesNumber.intValue() > ((Series) o).seriesNumber.intValue() ? 1
                  : (seriesNumber.intValue() < ((Series) o).seriesNumber.intValue() ? -1 : 0);
         }
      }
      return -1;
   }

   @Override
   public String getUid() {
      return uid;
   }

   @Override
   public String toString() {
      String txt;
      if (description != null) {
         txt = description;
      } else if (seriesNumber != null) {
         // Falls back to the number padded to three digits, e.g. 7 gives "007", and then to the
         // word "series".
         txt = String.format("%03d", seriesNumber);
      } else {
         txt = "series";
      }
      if (getParent() != null) {
         txt = getParent() + ":" + txt;
      }
      return txt;
   }

   /**
    * @return series number of series
    * @category getter
    */
   public Integer getSeriesNumber() {
      return this.seriesNumber;
   }

   /**
    * @param seriesNumber
    *           series number of series
    * @category setter
    */
   public void setSeriesNumber(Integer seriesNumber) {
      this.seriesNumber = seriesNumber;
      // A null number clears the field but leaves the SeriesNumber tag as it was.
      if (seriesNumber != null) {
         attrs.setInt(Tag.SeriesNumber, VR.IS, seriesNumber);
      }
   }

   /**
    * @return description of series
    * @category getter
    */
   public String getDescription() {
      return this.description;
   }

   /**
    * @param description
    *           description of series, cut to 64 characters
    * @category setter
    */
   public void setDescription(String description) {
      // Longer text is cut to LO_LENGTH characters before storing; null is passed through to the
      // field and the tag.
      if (description != null && description.length() > LO_LENGTH) {
         description = description.substring(0, LO_LENGTH);
      }
      this.description = description;
      attrs.setString(Tag.SeriesDescription, VR.LO, this.description);
   }

   /**
    * @return modality of series
    * @category getter
    */
   public String getModality() {
      return this.modality;
   }

   /**
    * @param modality
    *           modality of series
    * @category setter
    */
   public void setModality(String modality) {
      if (modality != null) {
         this.modality = modality;
         attrs.setString(Tag.Modality, VR.CS, this.modality);
      }
   }

   /**
    * @param uid
    *           UID of series
    * @category setter
    */
   public void setUid(String uid) {
      if (uid != null) {
         this.uid = uid;
         attrs.setString(Tag.SeriesInstanceUID, VR.UI, this.uid);
      }
   }

   @Override
   public void loadFromDicomObject(Attributes dicomObj) {
      attrs.addSelected(dicomObj, IODRegistry.getInstance().get(IOD_REGISTRY_NAME).getAttributes());
      setUid(dicomObj.getString(Tag.SeriesInstanceUID));
      setModality(dicomObj.getString(Tag.Modality));
      setDescription(dicomObj.getString(Tag.SeriesDescription));
      try {
         // A missing SeriesNumber yields 0, not null. The catch turns a NumberFormatException into
         // a null number.
         setSeriesNumber(dicomObj.getInt(Tag.SeriesNumber, 0));
      }
      catch (NumberFormatException e) {
         setSeriesNumber(null);
      }
   }

   @Override
   public void saveToDicomObject(Attributes save) {
      save.addAll(attrs);
   }

   @Override
   public Attributes getAttributes() {
      return attrs;
   }

   @Override
   public WorkingSetItem newInstance() {
      Series s = new Series();
      s.loadFromDicomObject(attrs);
      return s;
   }

   /**
    * Gives the highest instance number among the Instance children, skipping unnumbered ones, e.g.
    * 1, null and 4 give 4. The result is 0 when none are numbered.
    */
   public int getMaxInstanceNumber() {
      int res = 0;
      for (Instance instance : getChildren(Instance.class)) {
         if (instance.getId() != null && instance.getId() > res) {
            res = instance.getId();
         }
      }
      return res;
   }
}
