/*
 * Runs in each app's test execution as a driver that asserts nothing. It opens that package's
 * ResultActivity on the file named by -Dimage, clicks each button listed in -Dpress, and after the
 * launch and after every click prints what changed. The activity class is found by name from the
 * application's package, so the same source works for every app. report keeps state across calls,
 * so each toast, started intent and scanned file is printed only once.
 */
package com.galnetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The start: in each app's test execution, opens that app's ResultActivity on a photo, presses the
 * named buttons, prints each toast, started intent and scanned file, and writes the window to
 * target/&lt;app&gt;-screen.png. The device has one share target whose class name holds
 * "facebook".
 * <pre>mvn test -Dtest=ResultExample -Dimage=photo.png [-Dpress=btnSave,btnShare]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ResultExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last segment of the package name, such as trollfacecamera, used to prefix output and to name
     * the screenshot.
     */
    private final String name = app.getPackageName().substring(app.getPackageName().lastIndexOf('.') + 1);
    /**
     * Number of toasts already reported; report prints only when the total grows.
     */
    private int toasts;
    /**
     * Scanned paths already printed, since getSavedPaths keeps every path seen so far.
     */
    private final Set<String> scanned = new HashSet<>();

    @Test
    public void run() throws Exception {
        ResultActivityTestBase.addFacebookTarget(app);
        // new File throws NullPointerException when -Dimage is missing.
        Uri photo = Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile());
        Intent intent = new Intent().setClassName(app, app.getPackageName() + ".ResultActivity")
                .putExtra(app.getString(ResultActivityTestBase.id("image_uri_flag", "string")), photo.toString());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        report("opened " + photo, activity);

        // Without -Dpress the split yields one empty string, which the loop skips.
        for (String button : System.getProperty("press", "").split(",")) {
            if (button.isEmpty()) {
                continue;
            }
            View view = activity.findViewById(ResultActivityTestBase.id(button, "id"));
            // A button name that doesn't exist in this app resolves to id 0, and findViewById then
            // gives null.
            if (view == null) {
                System.out.println(name + ": has no button " + button);
                continue;
            }
            view.performClick();
            // Runs work that the click posted to the main looper before its effects are reported.
            shadowOf(Looper.getMainLooper()).idle();
            report("pressed " + button, activity);
        }

        View window = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; the file lands in target, relative to the
        // working directory.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target", name + "-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": screen written to " + file);
    }

    private void report(String what, Activity activity) {
        System.out.println(name + ": " + what);
        // When several toasts appeared since the last report, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println(name + ":   toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        // Drains the queue of started intents, so each one is printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println(name + ":   started " + started + " " + started.getExtras());
        }
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            if (scanned.add(path)) {
                System.out.println(name + ":   saved and scanned " + path);
            }
        }
        if (activity.isFinishing()) {
            System.out.println(name + ":   finishing");
        }
    }
}
