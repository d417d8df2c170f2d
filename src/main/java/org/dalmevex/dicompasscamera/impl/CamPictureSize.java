package org.dalmevex.dicompasscamera.impl;

/**
 * Orders camera picture resolutions by pixel count, largest first. For example, 1920x1080
 * (2,073,600 pixels) sorts before 1280x720 (921,600 pixels). Equal pixel counts compare as 0 even
 * when the shapes differ.
 */
public class CamPictureSize implements Comparable<CamPictureSize> {

    private int width;
    private int height;
    private int pixels;

    public CamPictureSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = width * height;
    }

    @Override
    public int compareTo(CamPictureSize camPictureSize) {
        return pixels < camPictureSize.pixels ? 1 : pixels > camPictureSize.pixels ? -1 : 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxSize() {
        return Math.max(width, height);
    }
}
