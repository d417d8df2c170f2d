/*
 * Request body carrying a patient sex value.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class GetCategorizationImageRq {

	private String sex;
}
