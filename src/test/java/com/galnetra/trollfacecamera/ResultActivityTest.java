/*
 * Checks ResultActivity through ResultActivityTestBase: the shown bitmap must carry a toon face
 * over the eyes and bare skin between the faces, while saving and rescanning reuse the base's
 * checks.
 */
package com.galnetra.trollfacecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnetra.ResultActivityTestBase;
import com.galnetra.trollfacecamera.Utils.SaveToStorageUtil;

import org.junit.Test;

public class ResultActivityTest extends ResultActivityTestBase<ResultActivity> {

    public ResultActivityTest() {
        super(ResultActivity.class);
    }

    @Override
    protected String shareFolder() {
        return "TrollFaceCamera";
    }

    @Test
    public void showPutsAToonFaceOverEachPairOfEyes() throws Exception {
        Bitmap shown = showEyes();
        // assertSame needs the very bitmap held in the static mFaceBitmap, not an equal copy.
        assertSame(ResultActivity.mFaceBitmap, shown);
        // The eyes and the midpoint between them lie under one of the eleven toon faces.
        for (int[] point : new int[][]{{159, 239}, {179, 239}, {199, 239}, {439, 239}, {459, 239}}) {
            boolean toon = false;
            for (int i = 0; i < 11; i++) {
                // Relies on the eleven drawable ids following img01 in order, and judges each face
                // only by its centre pixel.
                Bitmap face = BitmapFactory.decodeResource(app.getResources(), R.drawable.img01 + i);
                toon |= near(shown, point[0], point[1], face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
            }
            assertTrue(toon);
        }
        // Between the two groups, at (300, 250), the picture must still show SKIN, so faces are
        // not drawn over everything.
        assertTrue(near(shown, 300, 250, SKIN));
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
