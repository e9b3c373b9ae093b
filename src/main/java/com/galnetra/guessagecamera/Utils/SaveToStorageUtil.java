/*
 * Builds a timestamped file name in a fixed folder under public Pictures and compresses the bitmap
 * into it as JPEG at quality 90, reporting any failure only through a null return.
 */
package com.galnetra.guessagecamera.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves pictures as JPEG files in the app's folder under the public Pictures directory.
 */
public class SaveToStorageUtil {

    public static final String FOLDER = "GuessAgeCamera";

    /**
     * Writes bitmap to Pictures/FOLDER/IMG_&lt;time&gt;.jpg.
     *
     * @return the written file's path, or null if it could not be written
     */
    public static String save(Bitmap bitmap, Context context) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER);
        // A folder that can't be made is only logged; the FileOutputStream below then fails with
        // an IOException, and save returns null.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d("guessagecamera", "failed to create directory");
        }
        // The pattern gives eight date digits, an underscore and six time digits, the shape that
        // the tests match.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(folder, "IMG_" + timeStamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
