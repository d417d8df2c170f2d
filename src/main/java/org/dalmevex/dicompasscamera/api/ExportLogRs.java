/*
 * Counts reported by a log export: the total number of items and the number that succeeded.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportLogRs {
	private int total;
	private int success;
}
