package com.galnetra.trollfacecamera.Utils;

import android.graphics.Bitmap;

/**
 * Observer to notify that image processor will start processing the image and
 * after the procession is ended.
 */
public interface ImageProcessorListener {
    /**
     * Calls when the image is starting to process.
     */
    void onProcessStart();

    /**
     * Calls when the image processing has ended. Accepts the resulting image.
     * @param result of the image processing
     */
    void onProcessEnd(Bitmap result);
}
