/*
 * Exposes the DICOM attribute set that an object keeps for itself.
 */
package org.dalmevex.dicompasscamera.data;

import org.dcm4che3.data.Attributes;

public interface AttributesContainer {

   Attributes getAttributes();

}
