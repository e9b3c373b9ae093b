/*
 * Keeps one bitmap for the whole process behind a lazily created singleton; every later getBitmap
 * returns whatever was last set, until it is set again.
 */
package com.galnetra.trollfacecamera.Utils;

import android.graphics.Bitmap;

/**
 * Holds the photo as it was loaded, before ResultActivity converts and draws on it, so that an
 * instance recreated after a configuration change can rebuild its bitmap without reloading.
 */
public class ImageProcessor {

    private static ImageProcessor instance;

    /**
     * Null until a caller stores a photo.
     */
    private Bitmap bitmap;

    public static synchronized ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
