// Stand-in for Android's native face finder (libFFTEm), which Robolectric lacks: a Robolectric
// shadow of android.media.FaceDetector, registered in robolectric.properties. FaceDetector's own
// findFaces still checks its arguments and caps the count; this finder takes two dark marks of
// like size side by side as a pair of eyes.
package facefinder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    /** Pixels darker than this (0-255 luminance) belong to a mark. */
    static final int DARK = 60;
    /** Marks of fewer pixels are noise. */
    static final int MIN_AREA = 4;
    /** Above FaceDetector.Face.CONFIDENCE_THRESHOLD. */
    static final float CONFIDENCE = 0.5f;

    /** The faces of the last detection: x, y of the midpoint and the eyes' distance. */
    private final List<float[]> faces = new ArrayList<>();

    /**
     * Two dark dots of like size side by side on a blank bitmap make a face here, which the native
     * trained finder would not report.
     */
    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        faces.clear();
        List<float[]> marks = findMarks(bitmap);
        // Every two marks side by side (less than a third as far apart vertically as
        // horizontally) and of like size (areas within a factor of two), nearest first.
        List<int[]> pairs = new ArrayList<>();
        for (int i = 0; i < marks.size(); i++) {
            for (int j = i + 1; j < marks.size(); j++) {
                float[] a = marks.get(i);
                float[] b = marks.get(j);
                float dx = Math.abs(a[0] - b[0]);
                if (3 * Math.abs(a[1] - b[1]) < dx && Math.max(a[2], b[2]) <= 2 * Math.min(a[2], b[2])) {
                    pairs.add(new int[]{i, j});
                }
            }
        }
        pairs.sort((p, q) -> Float.compare(distance(marks, p), distance(marks, q)));
        boolean[] paired = new boolean[marks.size()];
        for (int[] pair : pairs) {
            if (!paired[pair[0]] && !paired[pair[1]]) {
                paired[pair[0]] = paired[pair[1]] = true;
                float[] a = marks.get(pair[0]);
                float[] b = marks.get(pair[1]);
                faces.add(new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, distance(marks, pair)});
            }
        }
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] found = faces.get(i);
        set(face, "mConfidence", CONFIDENCE);
        set(face, "mMidPointX", found[0]);
        set(face, "mMidPointY", found[1]);
        set(face, "mEyesDist", found[2]);
    }

    private static float distance(List<float[]> marks, int[] pair) {
        float[] a = marks.get(pair[0]);
        float[] b = marks.get(pair[1]);
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    /** The 4-connected runs of dark pixels: centre x, centre y and area of each. */
    private static List<float[]> findMarks(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] dark = new boolean[w * h];
        for (int p = 0; p < pixels.length; p++) {
            int c = pixels[p];
            dark[p] = 299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c) < 1000 * DARK;
        }
        List<float[]> marks = new ArrayList<>();
        int[] stack = new int[w * h];
        for (int start = 0; start < dark.length; start++) {
            if (!dark[start]) {
                continue;
            }
            dark[start] = false;
            int top = 0;
            stack[top++] = start;
            long sumX = 0;
            long sumY = 0;
            int area = 0;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w;
                int y = p / w;
                sumX += x;
                sumY += y;
                area++;
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w};
                for (int n : next) {
                    if (n >= 0 && n < dark.length && dark[n]) {
                        dark[n] = false;
                        stack[top++] = n;
                    }
                }
            }
            if (area >= MIN_AREA) {
                marks.add(new float[]{(float) sumX / area, (float) sumY / area, area});
            }
        }
        return marks;
    }

    private static void set(FaceDetector.Face face, String name, float value) {
        try {
            Field field = FaceDetector.Face.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setFloat(face, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
