package org.dalmevex.dicompasscamera.impl;

import android.widget.ImageView;

import org.dalmevex.dicompasscamera.source.CameraVideoSource;

/**
 * Pairs a captured video from the camera source with the ImageView that shows it, so the two
 * travel and are looked up together.
 */
public class CapturedItem {

    private CameraVideoSource.CapturedVideo image;
    private ImageView imageView;

    public CapturedItem(CameraVideoSource.CapturedVideo image, ImageView imageView) {
        this.image = image;
        this.imageView = imageView;
    }

    public CameraVideoSource.CapturedVideo getItem() {
        return image;
    }

    public ImageView getImageView() {
        return imageView;
    }

}
