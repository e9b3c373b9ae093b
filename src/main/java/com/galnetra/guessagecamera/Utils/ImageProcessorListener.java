package com.galnetra.guessagecamera.Utils;

import android.graphics.Bitmap;

/**
 * Listener to pass to the ImageProcessorTask
 */
public interface ImageProcessorListener {

    /**
     * Called when the process is about to start
     */
    void onProcessStart();

    /**
     * Called when the process is finished and <code> <b>bitmap</b></code>
     * contains the final result of the image processing
     *
     * @param bitmap
     */
    void onProcessEnd(Bitmap bitmap);

}
