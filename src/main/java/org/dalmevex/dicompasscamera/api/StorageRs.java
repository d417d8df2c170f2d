/*
 * Total and used bytes for internal storage and for optional external storage.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class StorageRs {
  private Long used;
  private Long total;
  private Long externalUsed;
  private Long externalTotal;
}
