/*
 * Root of the working-set tree, holding Patient children that each hold Study children. It has a
 * fixed uid and compares equal to anything. toString lists each patient and, indented by a tab,
 * that patient's studies, one per line.
 */
package org.dalmevex.dicompasscamera.data;

public class WorkingSet extends WorkingSetItem {

   @Override
   public int compareTo(WorkingSetItem o) {
      return 0;
   }

   @Override
   public String getUid() {
      return "WS";
   }

   @Override
   public WorkingSetItem newInstance() {
      return new WorkingSet();
   }

   private Patient getPatient(String patientId) {

      // Linear search by patient ID; a null ID or no match gives null.
      if (patientId != null) {
         for (Patient patient : getChildren(Patient.class)) {
            if (patientId.equals(patient.getId())) {
               return patient;
            }
         }
      }

      return null;
   }

   @Override
   public String toString() {
      StringBuilder str = new StringBuilder();
      for (Patient patient : getChildren(Patient.class)) {
         str.append(patient.toString() + "\n");
         for (Study study : patient.getChildren(Study.class)) {
            str.append("\t" + study + "\n");
         }
      }
      return str.toString();
   }
}
