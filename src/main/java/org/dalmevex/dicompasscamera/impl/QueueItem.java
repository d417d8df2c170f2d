/*
 * Plain data holder for one queued image; Lombok's @Data generates its getters, setters, equals,
 * hashCode and toString.
 */
package org.dalmevex.dicompasscamera.impl;

import java.util.Date;

import lombok.Data;

/**
 * Item data
 */
@Data
public class QueueItem {
    private String sex;
    private String description;
    private long fileSize;
    private int sendTries;
    private Date created;
    /**
     * Key of the IMAGES row, handed to deleteItem when the row is deleted.
     */
    private int pk;
}
