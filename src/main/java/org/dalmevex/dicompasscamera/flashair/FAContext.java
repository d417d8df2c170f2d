package org.dalmevex.dicompasscamera.flashair;

import java.io.File;
import java.util.List;

import lombok.Data;

import org.dalmevex.dicompasscamera.source.CameraVideoSource;

/**
 * One FlashAir session: the card's address (host without scheme), credentials and folder, the
 * listing taken by the begin task and the files the end task downloaded.
 */
@Data
public class FAContext {
    private final String host;
    private final String username;
    private final String password;
    private final String directory;
    /**
     * Null until FlashAirBeginTask has listed the card.
     */
    private List<FileInfo> onStartFileNames;
    private List<File> newFiles;
    private CameraVideoSource.OnVideoCaptured onVideoCaptured;
}
