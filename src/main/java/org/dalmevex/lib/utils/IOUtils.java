package org.dalmevex.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IO Function utilities
 *
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 4096;//4KB
    private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Copy input to output. Closes input and output streams
     * @return totally read bytes
     * @throws IOException
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, true, true);
    }

    /**
     * Copy input to output
     * @param closeInput - close input after copying
     * @param closeOutput - close output after copying
     * @return totally read bytes
     * @throws IOException
     */
    public static long copy(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput) throws IOException {
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            long total = 0;

            int read;
            // Stops on a read of 0 as well as end of stream.
            while( (read = in.read(buf)) > 0 ) {
                out.write(buf, 0, read);
                total += read;
            }
            return total;
        }
        finally {
            if(closeInput) in.close();
            if(closeOutput) out.close();
        }
    }

    /**
     * Get relative path from baseDir to dest file.
     * @return relative path
     */
    public static String relativePath(File baseDir, File file) {
        URI fileURI = baseDir.toURI().relativize(file.toURI());
        return fileURI.getPath();
    }

    public static void rename(File src, File dst) throws IOException {
        // renameTo can fail across file systems, so fall back to copy then delete.
        if(!src.renameTo(dst)) {
            FileInputStream in = new FileInputStream(src);
            try {
                IOUtils.copy(in, new FileOutputStream(dst));
            } finally {
                in.close();
            }
            // If the source cannot be deleted now it is left until JVM exit.
            if(!src.delete()) src.deleteOnExit();
        }
    }

    /**
     * Returns total size of files in the directory, including subdirectories
     * @throws IOException
     */
    public static long directorySize(File file) throws IOException {
            long res = 0;
            // listFiles returns null for a non-directory or unreadable path, which counts as empty.
            File[] files = file.listFiles();
            for(File f : files != null ? files : new File[0]) {
                if(f.isDirectory()) {
                    res += directorySize(f);
                }
                else if(f.isFile()) {
                    res += f.length();
                }
            }
            return res;
    }
    
    public static void deleteDirectory(File dir) throws IOException {
        if(dir != null && dir.exists()) {
            if(dir.isDirectory()) {
                File[] files = dir.listFiles();
                for(File file : files != null ? files : new File[0]) {
                    deleteDirectory(file);
                }
            }
            // Children are deleted first because a directory must be empty to delete.
            if(!dir.delete()) dir.deleteOnExit();
        }
    }

    public static void delete(File file) {
        if(!file.delete()) {
            logger.warn("Unable to delete file: " + file);
            file.deleteOnExit();
        }
    }

    public static void copyToFileOutputStream(InputStream is, FileOutputStream fos) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
        }
        finally {
                try {
                    fos.flush();
                    // Syncs to disk before closing so the data survives a crash once this returns.
                    fos.getFD().sync();
                } finally {
                    fos.close();
                }
        }
    }
}
