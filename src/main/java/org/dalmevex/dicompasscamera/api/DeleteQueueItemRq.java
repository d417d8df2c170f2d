/*
 * Request body carrying the primary key of an IMAGES row.
 */
package org.dalmevex.dicompasscamera.api;

import lombok.Data;

@Data
public class DeleteQueueItemRq {

	private int pk;
}
