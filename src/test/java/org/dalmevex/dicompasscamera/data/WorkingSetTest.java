/*
 * Builds small patient and study trees and checks how WorkingSet renders them as text, that items
 * without a UID compare equal, and that the attributes PatientMatching writes for a patient give
 * the same matching string as the patient itself.
 */
package org.dalmevex.dicompasscamera.data;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.dalmevex.dicompasscamera.dicom.PN;
import org.dcm4che3.data.Attributes;
import org.junit.Test;

/**
 * The patient / study tree: its text form, identity, and the patient tags written for matching.
 */
public class WorkingSetTest {

    @Test
    public void textListsEachStudyOnItsOwnLine() {
        WorkingSet ws = new WorkingSet();
        for (String id : new String[] {"P1", "P2"}) {
            Patient patient = new Patient();
            patient.setId(id);
            patient.setName(PN.parse("Doe^" + id));
            ws.add(patient);
            // UIDs differ per patient, for example 1.2.3.1.1 and 1.2.3.1.2 for P1.
            patient.add(new Study("1.2.3." + id.charAt(1) + ".1"));
            patient.add(new Study("1.2.3." + id.charAt(1) + ".2"));
        }
        // Two patients with two studies each make six lines: one per patient and one per study.
        assertEquals(6, ws.toString().split("\n").length);
    }

    @Test
    public void itemsWithoutUidAreOneInASet() {
        Set<WorkingSetItem> set = new HashSet<WorkingSetItem>();
        set.add(new Study());
        set.add(new Study());
        // Two UID-less studies count once, so equals and hashCode treat a missing UID as one
        // identity.
        assertEquals(1, set.size());
    }

    @Test
    public void writtenAttributesMatchThePatientByName() {
        // PatientMatching is a shared instance, so the family-name setting is put back in finally,
        // keeping other tests unaffected.
        PatientMatching matching = PatientMatching.getInstance();
        matching.setFamilyName(true);
        try {
            Patient patient = new Patient();
            patient.setId("P1");
            patient.setName(PN.parse("Doe^John"));
            Attributes attrs = new Attributes();
            matching.addPatientAttributes(attrs, patient);
            assertEquals(matching.getMatchingString(patient), matching.getMatchingString(attrs));
        } finally {
            matching.setFamilyName(false);
        }
    }
}
