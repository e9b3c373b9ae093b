package com.galnetra.guessagecamera.Utils;

import android.graphics.Bitmap;

/**
 * Command that encapsulate an image processing task
 */
public interface ImageProcessingCommand {

    /**
     * Returns the result bitmap; the interface leaves open whether the input is reused.
     */
    Bitmap process(Bitmap bitmapToProcess);

    String getId();

}
