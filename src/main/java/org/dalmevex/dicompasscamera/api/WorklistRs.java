/*
 * Worklist reply that nests studies inside patients; Lombok generates accessors for the outer
 * class and for both nested static classes.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class WorklistRs {
  private List<WLPatient> patients;

  @Data
  public static class WLPatient {
    private String id;
    private String name;
    private String sex;
    private Date birthDate;
    private List<WLStudy> studies;
  }

  @Data
  public static class WLStudy {
    private String studyDescr;
    private Date studyDate;
    private String accessionNumber;
  }
}
