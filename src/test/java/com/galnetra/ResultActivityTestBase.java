/*
 * Runs each app's ResultActivity under Robolectric and checks what it shows and does. A subclass
 * supplies the activity class and its share folder. Helpers draw a synthetic photo, deliver it
 * either as a file URI or as PNG bytes, and start the activity through an ActivityController kept
 * in a field, so that a test can later recreate it. Resource ids are looked up by name at run
 * time, which lets one base serve several app packages. The check methods are called only by
 * subclasses whose app has that feature.
 */
package com.galnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * The jobs that each app's ResultActivity has, run through the activity as the host starts it;
 * a subclass in each app's package runs them in that app's own test execution.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ResultActivityTestBase<T extends Activity> {

    /**
     * Two pairs of dark eyes, 40 px apart, with midpoints near (179, 239) and (439, 239); on the
     * 640 px wide copy that the apps draw on, the second lies near (438, 239).
     */
    protected static final int[][] EYES = {{160, 240}, {200, 240}, {420, 240}, {460, 240}};
    /**
     * Background of every synthetic photo, and the colour that unmarked areas must still show.
     */
    protected static final int SKIN = Color.rgb(224, 184, 152);

    /**
     * Used to build intents and to reach the activity's static fields reflectively.
     */
    private final Class<T> activityClass;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every start, so it always drives the last activity started.
     */
    protected ActivityController<T> controller;

    protected ResultActivityTestBase(Class<T> activityClass) {
        this.activityClass = activityClass;
    }

    /** A photo of odd size (641x481) in skin colour, with a 10 px black square at each eye. */
    public static Bitmap photo(int[]... eyes) {
        // Odd sides let the tests see the app trim its copy to even ones, so 641 x 481 becomes 640
        // x 480.
        Bitmap photo = Bitmap.createBitmap(641, 481, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        Canvas canvas = new Canvas(photo);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int[] eye : eyes) {
            // Each square spans the eye point plus or minus 5 on both axes.
            canvas.drawRect(eye[0] - 5, eye[1] - 5, eye[0] + 5, eye[1] + 5, black);
        }
        return photo;
    }

    /** Writes the photo as a PNG file and gives the intent that carries its URI. */
    protected Intent uriIntent(Bitmap photo) throws Exception {
        // PNG keeps the pixels exact, so colour checks on the shown copy see no compression shift.
        File file = File.createTempFile("photo", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The extra's key is the text of the image_uri_flag string resource, not the resource
        // name.
        return new Intent(app, activityClass)
                .putExtra(app.getString(id("image_uri_flag", "string")), Uri.fromFile(file).toString());
    }

    /**
     * The other delivery path: PNG bytes under the key "image", with no file on disk.
     */
    protected Intent bytesIntent(Bitmap photo) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return new Intent(app, activityClass).putExtra("image", bytes.toByteArray());
    }

    protected T start(Intent intent) {
        // setup() takes the activity through create, start and resume to a visible window, so its
        // views and the drawn bitmap exist on return.
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        return controller.get();
    }

    /** An installed activity whose class name holds "facebook" and that takes shared images. */
    public static void addFacebookTarget(Application app) throws Exception {
        ComponentName share = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    public static int id(String name, String type) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for an unknown name, and findViewById(0) then gives null.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    protected static void click(Activity activity, String button) {
        activity.findViewById(id(button, "id")).performClick();
    }

    /** Show: opens the app on photo(EYES) by URI and gives the shown bitmap, of even sides. */
    protected Bitmap showEyes() throws Exception {
        // Fails unless the copy is 640 x 480, one pixel short of the 641 x 481 source on each
        // side.
        Bitmap shown = shown(start(uriIntent(photo(EYES))));
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        return shown;
    }

    /** A Random whose first nextInt gives the lowest value, and every later one the highest. */
    protected static Random lowestThenHighest() {
        return new Random() {
            private boolean first = true;

            @Override
            public int nextInt(int bound) {
                // With bound 36, for example, the first call gives 0 and every later call gives
                // 35.
                int lowestOrHighest = first ? 0 : bound - 1;
                first = false;
                return lowestOrHighest;
            }
        };
    }

    protected static Bitmap shown(Activity activity) {
        ImageView image = activity.findViewById(id("imgResult", "id"));
        // The cast expects the ImageView to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** True when the pixel at (x, y) is within 8 of colour in each channel. */
    protected static boolean near(Bitmap bitmap, int x, int y, int colour) {
        // Alpha is not compared; a pixel of (230, 190, 150) still counts as SKIN (224, 184, 152).
        int pixel = bitmap.getPixel(x, y);
        return Math.abs(Color.red(pixel) - Color.red(colour)) <= 8
                && Math.abs(Color.green(pixel) - Color.green(colour)) <= 8
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 8;
    }

    @Test
    public void photoWithoutFacesPassedAsBytesIsShownUnmarked() {
        // With no eye squares there is nothing to mark, so every sampled pixel must stay skin.
        Bitmap photo = photo();
        T activity = start(bytesIntent(photo));

        Bitmap shown = shown(activity);
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        // Samples every eighth pixel each way, 80 x 60 points in all.
        for (int x = 0; x < 640; x += 8) {
            for (int y = 0; y < 480; y += 8) {
                assertTrue(near(shown, x, y, SKIN));
            }
        }
    }

    @Test
    public void largePhotoIsLoadedHalvedUntilNoSideExceeds1024() throws Exception {
        // 2100 x 1500 halves to 1050 x 750, which is still too wide, then to 525 x 375 at sample
        // size 4; trimming to even sides gives 524 x 374.
        Bitmap large = Bitmap.createBitmap(2100, 1500, Bitmap.Config.ARGB_8888);
        large.eraseColor(SKIN);
        Bitmap shown = shown(start(uriIntent(large)));
        assertEquals(524, shown.getWidth());
        assertEquals(374, shown.getHeight());
    }

    @Test
    public void shareSendsTheMarkedPhotoToFacebook() throws Exception {
        // Registered before start, so the share lookup on click can find it.
        addFacebookTarget(app);
        T activity = start(uriIntent(photo(EYES)));

        click(activity, "btnShare");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana.ShareActivity", share.getComponent().getClassName());
        assertEquals(app.getString(id("share_facebook_subject", "string")),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins two string resources with a single space.
        assertEquals(app.getString(id("share_facebook_text_sub", "string")) + " "
                + app.getString(id("app_store_location", "string")), share.getStringExtra(Intent.EXTRA_TEXT));
        // The streamed file must be one that Share wrote under public Pictures, named like
        // SaveToStorageUtil's files and not empty.
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(file.length() > 0);
    }

    @Test
    public void shareStartsNothingWithoutFacebookAndWarnsWhenTheWriteFails() throws Exception {
        T activity = start(uriIntent(photo(EYES)));
        click(activity, "btnShare");
        // With no matching target, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        addFacebookTarget(app);
        // A plain file in place of the folder makes the save fail, which must raise a warning and
        // still start nothing.
        block(shareFolder());
        click(activity, "btnShare");
        assertEquals("Error during image saving", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The app's folder under public Pictures that Share writes to. */
    protected abstract String shareFolder();

    /** A file where the folder under public Pictures should be, so that writes there fail. */
    private static void block(String folder) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        // listFiles gives null when the path is missing or is a plain file, so only an existing
        // folder is emptied; a non-empty folder can't be deleted, which is why its children go
        // first.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }
        file.delete();
        // Fails if anything is still at the path, such as a folder whose nested contents were left
        // in place.
        assertTrue(file.createNewFile());
    }

    @Test
    public void againFinishes() throws Exception {
        T activity = start(uriIntent(photo(EYES)));
        click(activity, "btnAgain");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheScreenRebuildsThePhotoWithoutReadingTheUriAgain() throws Exception {
        Intent intent = uriIntent(photo(EYES));
        Bitmap before = shown(start(intent));
        // With the source file deleted, the recreated activity can't have reloaded the photo from
        // the URI.
        new File(Uri.parse(intent.getStringExtra(app.getString(id("image_uri_flag", "string")))).getPath()).delete();

        controller.recreate();

        Bitmap after = shown(controller.get());
        // A new bitmap object of the same even size shows the photo was rebuilt, not reused as it
        // was.
        assertNotSame(before, after);
        assertEquals(640, after.getWidth());
        assertEquals(480, after.getHeight());
    }

    /**
     * A photo that can't be read closes the screen with a message: on the first launch, and after
     * an earlier photo, which is neither shown again nor drawn on once recycled.
     */
    @Test
    public void unreadablePhotoClosesTheScreenWithAMessage() throws Exception {
        // mFaceBitmap is a public static field; setting it to null reflectively makes the first
        // pass a true first launch with no earlier photo.
        activityClass.getField("mFaceBitmap").set(null, null);
        Intent missingFile = new Intent(app, activityClass)
                .putExtra(app.getString(id("image_uri_flag", "string")), "file:///no/such/photo.png");
        // Three bytes are no image format, so decoding yields nothing.
        Intent notAnImage = new Intent(app, activityClass).putExtra("image", new byte[]{1, 2, 3});
        // missingFile runs twice so that it is tried both with no earlier photo and after one;
        // each pass ends by showing a good photo for the next pass.
        for (Intent unreadable : new Intent[]{missingFile, missingFile, notAnImage}) {
            assertTrue(start(unreadable).isFinishing());
            assertEquals("Error during image loading", ShadowToast.getTextOfLatestToast());
            start(uriIntent(photo(EYES)));
        }
    }

    @Test
    public void adBannerAsksForAnAd() throws Exception {
        T activity = start(uriIntent(photo(EYES)));
        assertTrue(((AdView) activity.findViewById(id("adView2", "id"))).isLoading());
    }

    /**
     * Show, in the apps that mark ages: over each pair of EYES a white box 3 eye distances wide,
     * the age badge above it and the age, in orange, on the badge.
     */
    protected static void checkBoxBadgeAndAgeOnEachFace(Bitmap shown) {
        // Expected badge fill and age text colour.
        int badge = Color.rgb(30, 80, 160);
        int orange = Color.rgb(255, 116, 0);
        for (int midX : new int[]{179, 438}) {
            // A box 120 px wide, three times the 40 px eye distance, has its sides 60 px each way
            // from the midpoint.
            assertTrue(near(shown, midX - 60, 250, Color.WHITE));
            assertTrue(near(shown, midX + 60, 250, Color.WHITE));
            assertTrue(near(shown, midX - 18, 110, badge));
            int agePixels = 0;
            // Scans a 60 x 42 area, 2520 pixels, where the age is drawn; more than 20 orange
            // pixels count as text.
            for (int x = midX - 30; x < midX + 30; x++) {
                for (int y = 130; y < 172; y++) {
                    agePixels += near(shown, x, y, orange) ? 1 : 0;
                }
            }
            assertTrue(agePixels > 20);
        }
        // At x = 300, between the faces, the photo must be untouched, so the boxes don't reach
        // across.
        assertTrue(near(shown, 300, 250, SKIN));
    }

    /** Save, in the apps that have it: the marked photo is written, scanned, and the toast shown. */
    protected void checkSave(String folder) throws Exception {
        T activity = start(uriIntent(photo(EYES)));

        click(activity, "btnSave");

        // getSavedPaths collects every scanned path, so a size of one means this click scanned
        // exactly one file.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder),
                saved.getParentFile());
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        Bitmap written;
        try (FileInputStream in = new FileInputStream(saved)) {
            written = BitmapFactory.decodeStream(in);
        }
        assertNotNull(written);
        assertEquals(640, written.getWidth());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

        // A failed write is scanned for nothing; the toast shows all the same.
        block(folder);
        // Clearing earlier toasts makes the next assert see only a toast raised by this second
        // click.
        ShadowToast.reset();
        click(activity, "btnSave");
        // Still one path: save returned null, and scanImage skips null.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
    }

    /** Rescan, in the apps that have it: the activity finishes and starts again with its intent. */
    protected void checkRescan() throws Exception {
        Intent intent = uriIntent(photo(EYES));
        T activity = start(intent);

        click(activity, "btnRescan");

        assertTrue(activity.isFinishing());
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the image URI extra is not part of this check.
        assertTrue(intent.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }
}
