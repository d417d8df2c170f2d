/*
 * Path and byte size of one card file. @Data equality compares both fields.
 */
package org.dalmevex.dicompasscamera.flashair;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class FileInfo {
    private String fileName;
    private long fileSize;
}
