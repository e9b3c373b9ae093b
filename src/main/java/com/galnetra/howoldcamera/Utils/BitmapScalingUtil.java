/*
 * Decodes the image behind a URI in two passes through one BitmapFactory.Options: a bounds-only
 * pass that reads the size, then a pixel pass at a power-of-two sample size chosen from that size.
 * Each pass opens a fresh stream through decode, because the first pass has already read its
 * stream.
 */
package com.galnetra.howoldcamera.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads photos scaled down to a size that the face detector and the screen can handle.
 */
public class BitmapScalingUtil {

    /**
     * Longest side, in pixels, that a loaded photo may keep.
     */
    public static final int MAX_SIDE = 1024;

    /**
     * Reads the image behind uri, halving its sides until neither exceeds MAX_SIDE.
     *
     * @throws IOException when the image can't be opened or decoded
     */
    public static Bitmap bitmapFromUri(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(resolver, uri, options);
        // The bounds pass returns no bitmap, so non-positive out sizes are its only sign that the
        // data isn't an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }

        options.inSampleSize = 1;
        // Integer division: a 2100 x 1500 photo gives 2100, then 1050, then 525 at sample size 4,
        // where the loop stops.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(resolver, uri, options);
        if (bitmap == null) {
            throw new IOException("Can't decode image: " + uri);
        }
        return bitmap;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't open image: " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
