/*
 * Declares copying an object's state from and into a DICOM attribute set.
 */
package org.dalmevex.dicompasscamera.data;

import org.dcm4che3.data.Attributes;

public interface DICOMPersistent {

   void loadFromDicomObject(Attributes object);

   void saveToDicomObject(Attributes object);

}
