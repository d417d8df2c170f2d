/*
 * Response body wrapping the current queue items for JSON output.
 */
package org.dalmevex.dicompasscamera.api;

import java.util.List;

import lombok.Data;

import org.dalmevex.dicompasscamera.impl.QueueItem;

@Data
public class ListQueueRs {
	private List<QueueItem> items;
}
