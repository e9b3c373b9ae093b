/*
 * Runs the shared ResultActivity tests for this package, plus checks that faces are marked with
 * ages, counted in a toast and aged within this app's range.
 */
package com.galnetra.howoldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.galnetra.ResultActivityTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResultActivityTest extends ResultActivityTestBase<ResultActivity> {

    public ResultActivityTest() {
        super(ResultActivity.class);
    }

    @Override
    protected String shareFolder() {
        return "howoldcamera";
    }

    @Test
    public void showMarksEachFaceOnAnEvenSizedCopyAndCountsThem() throws Exception {
        Bitmap shown = showEyes();
        // The shown bitmap must be the very object held in the static mFaceBitmap.
        assertSame(ResultActivity.mFaceBitmap, shown);
        checkBoxBadgeAndAgeOnEachFace(shown);
        // The two eye pairs in EYES make two faces.
        assertEquals("Number of Face Detected: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agesRunFrom12To75() throws Exception {
        ResultActivity activity = start(bytesIntent(photo()));
        // The count is shown when no face is found, too.
        assertEquals("Number of Face Detected: 0", ShadowToast.getTextOfLatestToast());
        // With the lowest draw first and the highest after it, RandomValue must give 12 and then
        // 75, the two ends of the range.
        activity.rnd = lowestThenHighest();
        assertEquals(12, activity.RandomValue(DataManager.minAge, DataManager.maxAge));
        assertEquals(75, activity.RandomValue(DataManager.minAge, DataManager.maxAge));
    }
}
