/*
 * Models one DICOM instance as a node in the working-set tree and mirrors its fields into its own
 * attribute set. Each setter updates both the field and the matching tag in attrs. That makes
 * attrs what saveToDicomObject and newInstance copy. loadFromDicomObject first copies the tags
 * listed for the instance level in the IOD registry, then reapplies the key tags through the
 * setters so the fields match.
 */
package org.dalmevex.dicompasscamera.data;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dalmevex.dicompasscamera.dicom.IODRegistry;

/**
 * Single DICOM instance within a series.
 * 
 */
public class Instance extends WorkingSetItem implements DICOMPersistent, AttributesContainer {

   public static final String IOD_REGISTRY_NAME = "instance"; //$NON-NLS-1$

   private Integer id;

   private String sopClass;

   /**
    * Owned attribute set that the setters keep in step with the fields; getAttributes hands out
    * this same object.
    */
   private final Attributes attrs = new Attributes();

   public Instance() {
      // ISO_IR 192 is the DICOM term for the UTF-8 character set.
      attrs.setSpecificCharacterSet("ISO_IR 192"); //$NON-NLS-1$
   }

   @Override
   public String toString() {
      String s = id == null ? "" : Integer.toString(id); //$NON-NLS-1$
      if (getParent() != null) {
         // Gives the parent's text, a colon, then the instance number, with an empty number when
         // id is null.
         s = getParent() + ":" + s; //$NON-NLS-1$
      }
      return s;
   }

   @Override
   public String getUid() {
      return uid;
   }

   @Override
   public int compareTo(WorkingSetItem o) {
      if (o instanceof Instance) {
         // Orders by instance number, ascending. A missing number counts as Integer.MAX_VALUE and
         // sorts last, e.g. 3 against null gives -1. Any non-Instance compares as -1.
         return getIdInt() > ((Instance) o).getIdInt() ? 1 : (getIdInt() < ((Instance) o).getIdInt() ? -1 : 0);
      }
      return -1;
   }

   private String uid;

   /**
    * @return instance number of instance
    * @category getter
    */
   public Integer getId() {
      return this.id;
   }

   private int getIdInt() {
      return id == null ? Integer.MAX_VALUE : id;
   }

   /**
    * @param id
    *           instance number of instance; negative values are stored as none
    * @category setter
    */
   public void setId(Integer id) {
      // A negative number becomes null, and then the InstanceNumber tag is left as it was.
      this.id = id != null && id < 0 ? null : id;
      if (this.id != null) {
         attrs.setInt(Tag.InstanceNumber, VR.IS, this.id);
      }
   }

   /**
    * @param uid
    * @category setter
    */
   public void setUid(String uid) {
      this.uid = uid;
      attrs.setString(Tag.SOPInstanceUID, VR.UI, uid);
   }

   /**
    * @return SOP class UID of instance
    * @category getter
    */
   public String getSopClass() {
      return sopClass;
   }

   public void setSopClass(String sopClass) {
      this.sopClass = sopClass;
      attrs.setString(Tag.SOPClassUID, VR.UI, sopClass);
   }

   @Override
   public void loadFromDicomObject(Attributes dcm) {
      attrs.addSelected(dcm, IODRegistry.getInstance().get(IOD_REGISTRY_NAME).getAttributes());
      setUid(dcm.getString(Tag.SOPInstanceUID));
      setSopClass(dcm.getString(Tag.SOPClassUID));
      // The default of -1 turns a missing InstanceNumber into null through setId.
      setId(dcm.getInt(Tag.InstanceNumber, -1));
   }

   @Override
   public void saveToDicomObject(Attributes dcm) {
      dcm.addAll(attrs);
   }

   @Override
   public Attributes getAttributes() {
      return attrs;
   }

   @Override
   public WorkingSetItem newInstance() {
      Instance i = new Instance();
      // The copy is rebuilt only from attrs, through the same loadFromDicomObject path.
      i.loadFromDicomObject(attrs);
      return i;
   }

}
