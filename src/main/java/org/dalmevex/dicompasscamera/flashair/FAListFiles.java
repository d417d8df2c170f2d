/*
 * Collects the path and size of every regular file under a card directory. Subdirectories are
 * handled by running a fresh listing command for each one.
 */
package org.dalmevex.dicompasscamera.flashair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lombok.Getter;

public class FAListFiles extends FACommand<FAListFiles> {
    private String directory;
    @Getter
    private List<FileInfo> fileNames = new ArrayList<>();

    public FAListFiles(String directory) {
        this.directory = directory;
    }

    @Override
    protected String getCommand(FAContext context) {
        return "/command.cgi?op=100&DIR=" + directory;
    }

    @Override
    protected void parseResponse(FAContext context, String response) {
        // Each line is comma-separated. items[0] must equal the requested directory, items[1] is
        // the name, items[2] the size and items[3] the attribute bits. For example,
        // "/DCIM,A.JPG,2048,32,..." has bit 16 clear, so it adds "/DCIM/A.JPG" with size 2048.
        // Short lines and lines for other directories are skipped.
        StringTokenizer tokenizer = new StringTokenizer(response, "\n");
        while (tokenizer.hasMoreTokens()) {
            String[] items = tokenizer.nextToken().split(",");
            if (items.length >= 6 && items[0].equals(directory)) {
                int attributes = Integer.parseInt(items[3]);
                long size = Long.parseLong(items[2]);
                // 0x10 is the directory attribute bit
                if ((attributes & 16) == 0) {
                    fileNames.add(new FileInfo(directory + "/" + items[1], size));
                } else if (size == 0L) {
                    // Recursion is synchronous, with one more HTTP request per subdirectory. A
                    // directory entry with a nonzero size is ignored.
                    fileNames.addAll(new FAListFiles(directory + "/" + items[1]).execute(context).getFileNames());
                }
            }
        }
    }
}
