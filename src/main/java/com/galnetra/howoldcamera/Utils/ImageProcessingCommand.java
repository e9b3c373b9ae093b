package com.galnetra.howoldcamera.Utils;

import android.graphics.Bitmap;

/**
 * Interface that defines an image processing command. Each command will
 * have its own image processing logic.
 */
public interface ImageProcessingCommand {
    /**
     * Return the id of the command.
     * @return the id of the command.
     */
    String getId();

    /**
     * Process the image based on the defined logic.
     * @param img The image to be processed
     * @return the processed image
     */
    Bitmap process(Bitmap img);
}
