/*
 * Status reply built by the status servlet; the boxed fields stay null unless recording is active
 * or storage runs low.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class StatusRs {
  private int images;
  private int videos;
  private boolean noSignal;
  private boolean recording;
  private Integer recordingTime; // in sec
  private Long recordingSize;
  private Integer recordingFileCount;
  private Boolean freeSpaceLimitReached;
}
