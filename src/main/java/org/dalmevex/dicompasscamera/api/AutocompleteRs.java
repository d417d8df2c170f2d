/*
 * Response body listing patients, each with an id, name, sex and birth date. Lombok @Data
 * generates accessors, equals, hashCode and toString for both classes.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data public class AutocompleteRs {
    @Data public static class AutocompletePatient {
        private String id;
        private String name;
        private String sex;
        private Date birthDate;
    }

    private List<AutocompletePatient> patients;
}
