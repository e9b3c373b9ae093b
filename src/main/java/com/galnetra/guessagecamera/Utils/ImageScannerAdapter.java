/*
 * Wraps MediaScannerConnection.scanFile for a single path, passing no MIME type and no completion
 * callback, so the caller is never told when the scan ends.
 */
package com.galnetra.guessagecamera.Utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands saved images to the media scanner, so that galleries list them.
 */
public class ImageScannerAdapter {

    private final Context context;

    public ImageScannerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Has the media scanner scan the file at path; a null path (nothing saved) is passed over.
     */
    public void scanImage(String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }
}
