/*
 * Runs the shared ResultActivity tests for this package and adds checks for the age marks, the age
 * range, Save and Rescan on this app's screen.
 */
package com.galnetra.guessagecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.galnetra.ResultActivityTestBase;
import com.galnetra.guessagecamera.Utils.SaveToStorageUtil;

import org.junit.Test;

public class ResultActivityTest extends ResultActivityTestBase<ResultActivity> {

    public ResultActivityTest() {
        super(ResultActivity.class);
    }

    @Override
    protected String shareFolder() {
        return "HowOldCamera";
    }

    @Test
    public void showMarksEachFaceOnAnEvenSizedCopy() throws Exception {
        Bitmap shown = showEyes();
        // The shown bitmap must be the very object held in the static mFaceBitmap.
        assertSame(ResultActivity.mFaceBitmap, shown);
        checkBoxBadgeAndAgeOnEachFace(shown);
    }

    @Test
    public void agesRunFrom5To40() throws Exception {
        ResultActivity activity = start(bytesIntent(photo()));
        // The replaced Random makes the first draw the lowest and the second the highest, so 5 and
        // 40 are the two ends of the range.
        activity.rnd = lowestThenHighest();
        assertEquals(5, activity.RandomValue(DataManager.minAge, DataManager.maxAge));
        assertEquals(40, activity.RandomValue(DataManager.minAge, DataManager.maxAge));
    }

    @Test
    public void saveWritesScansAndSaysSo() throws Exception {
        checkSave(SaveToStorageUtil.FOLDER);
    }

    @Test
    public void rescanStartsAgainWithTheSameIntent() throws Exception {
        checkRescan();
    }
}
