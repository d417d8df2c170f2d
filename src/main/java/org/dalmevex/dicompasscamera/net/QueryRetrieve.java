package org.dalmevex.dicompasscamera.net;

import org.dcm4che3.data.Tag;

/**
 * Query/Retrieve information model (PS3.4 C.6).
 */
public class QueryRetrieve {

	/**
	 * Query levels from the top down, each with the value of QueryRetrieveLevel, the keys asked
	 * back for it and the FIND SOP classes that can query it.
	 */
	public enum Level {
		/**
		 * The UID is passed as a vararg, so a level can list more FIND classes after it.
		 */
		PATIENT("PATIENT",
				new int[] { Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID, Tag.PatientBirthDate, Tag.PatientSex },
				"1.2.840.10008.5.1.4.1.2.1.1");	// Patient Root Query/Retrieve Information Model - FIND

		private final String code;
		private final int[] returnKeys;
		private final String[] findClassUids;

		Level(String code, int[] returnKeys, String... findClassUids) {
			this.code = code;
			this.returnKeys = returnKeys;
			this.findClassUids = findClassUids;
		}

		public String getCode() {
			return code;
		}

		public int[] getReturnKeys() {
			return returnKeys;
		}

		/**
		 * The level above this one, null for the top level.
		 */
		public Level getUpperLevel() {
			// Relies on declaration order: levels must stay listed top down, since the constant
			// before is the upper level.
			return ordinal() == 0 ? null : values()[ordinal() - 1];
		}

		public String[] getFindClassUids() {
			return findClassUids;
		}
	}
}
