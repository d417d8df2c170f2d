/*
 * Worklist request body carrying only a boolean today flag.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class WorklistRq {
  private boolean today;
}
