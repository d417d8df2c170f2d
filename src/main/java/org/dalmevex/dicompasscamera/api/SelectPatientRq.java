/*
 * Request body for choosing a patient and study remotely: mode selects manual entry, where the
 * fields build new records, or a worklist lookup by pid and accession number.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.Date;

import lombok.Data;

@Data
public class SelectPatientRq
{
    public final static String MODE_MANUAL = "manual";
    public final static String MODE_WORKLIST = "worklist";

    private String mode;
    private String pid;
    private String name;
    private String issuerOfPid;
    private String sex;
    private Date birthDate;

    private String studyDescr;
    private String studyId;
    private String studyUid;
    private Date studyDate;
    private String accessionNumber;
    private Boolean worklistToday;
    private String seriesDescr;
    private String bodyPartExamined;
}
