/*
 * Deletes one file on the card by path and records whether the card replied with the word SUCCESS.
 */
package org.dalmevex.dicompasscamera.flashair;

import lombok.Getter;

public class FADeleteFile extends FACommand<FADeleteFile> {
    private String filename;
    @Getter
    private boolean success;

    public FADeleteFile(String filename) {
        this.filename = filename;
    }

    @Override
    protected String getCommand(FAContext context) {
        return "/upload.cgi?DEL=" + filename;
    }

    @Override
    protected void parseResponse(FAContext context, String response) {
        // Only an exact "SUCCESS", after trimming, sets true. Any other body leaves it false.
        success = response != null && "SUCCESS".equals(response.trim());
    }
}
