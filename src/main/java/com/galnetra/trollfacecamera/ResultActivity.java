/*
 * Shows a photo with a randomly chosen cartoon face drawn over each face the platform detector
 * finds, and lets the user go back, rescan, save or share the result. The photo arrives as a
 * byte-array extra or as a URI string extra. It is stored unchanged in the ImageProcessor
 * singleton and copied by configBitmap into the static mFaceBitmap. DetectFaces then paints the
 * overlays into mFaceBitmap in place, and save and share both write that bitmap. After a
 * configuration change, onRetainNonConfigurationInstance marks that state exists, so the bitmap is
 * rebuilt from the singleton instead of being read again from the URI.
 */
package com.galnetra.trollfacecamera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnetra.trollfacecamera.Utils.BitmapScalingUtil;
import com.galnetra.trollfacecamera.Utils.ImageProcessor;
import com.galnetra.trollfacecamera.Utils.ImageScannerAdapter;
import com.galnetra.trollfacecamera.Utils.SaveToStorageUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ResultActivity extends Activity implements View.OnClickListener {
    public FaceDetector.Face[] myFace;
    public int imageWidth;
    public int imageHeight;
    /**
     * Upper bound on faces: it sizes both myFace and the FaceDetector, so any faces beyond ten are
     * ignored.
     */
    public int numberOfFace = 10;
    public FaceDetector myFaceDetect;

    Canvas canvas = new Canvas();
    Paint mPaint = new Paint();
    Paint mTextPaint = new Paint();
    Bitmap imgAge;
    Bitmap imgToonShow;
    /**
     * Static, so it outlives each activity instance; every new load recycles the previous bitmap
     * before replacing it.
     */
    public static Bitmap mFaceBitmap;
    Random rnd = new Random();
    float myEyesDistance;
    int numberOfFaceDetected;
    ImageView imgResult;
    Button btnAgain, btnShare, btnRescan, btnSave;
    Handler mHandler = new Handler();
    /**
     * Eleven overlays, filled in initialize; DetectFaces picks an index from 0 to 10.
     */
    Bitmap[] imgToonFace = new Bitmap[11];

    private int numRnd = 0;

    /**
     * Returned from onRetainNonConfigurationInstance so that the next instance can tell that a
     * bitmap was already loaded.
     */
    private ImageProcessor mBitmapProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Must run before the null check below, since it is what loads mFaceBitmap.
        initialize();

        AdView adView = this.findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // A photo that could not be read leaves no bitmap: say so and close.
        if (mFaceBitmap == null) {
            Toast.makeText(getApplicationContext(), "Error during image loading", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Reached only with a non-null mFaceBitmap.
        DetectFaces();
    }

    private void initialize() {
        // reference to resourcess
        imgResult = this.findViewById(R.id.imgResult);
        btnAgain = findViewById(R.id.btnAgain);
        btnShare = findViewById(R.id.btnShare);
        btnRescan = findViewById(R.id.btnRescan);
        btnSave = findViewById(R.id.btnSave);

        //add listener
        btnAgain.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnRescan.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        imgToonFace[0] = BitmapFactory.decodeResource(getResources(), R.drawable.img01);
        imgToonFace[1] = BitmapFactory.decodeResource(getResources(), R.drawable.img02);
        imgToonFace[2] = BitmapFactory.decodeResource(getResources(), R.drawable.img03);
        imgToonFace[3] = BitmapFactory.decodeResource(getResources(), R.drawable.img04);
        imgToonFace[4] = BitmapFactory.decodeResource(getResources(), R.drawable.img05);
        imgToonFace[5] = BitmapFactory.decodeResource(getResources(), R.drawable.img06);
        imgToonFace[6] = BitmapFactory.decodeResource(getResources(), R.drawable.img07);
        imgToonFace[7] = BitmapFactory.decodeResource(getResources(), R.drawable.img08);
        imgToonFace[8] = BitmapFactory.decodeResource(getResources(), R.drawable.img09);
        imgToonFace[9] = BitmapFactory.decodeResource(getResources(), R.drawable.img10);
        imgToonFace[10] = BitmapFactory.decodeResource(getResources(), R.drawable.img11);


        String imageURIString = getIntent().getStringExtra(getString(R.string.image_uri_flag));
        // Non-null only when a previous instance had set mBitmapProcessor before a configuration
        // change.
        Object activityState = getLastNonConfigurationInstance();

        // Get the extras (if there are any)
        Bundle extras = getIntent().getExtras();
        // With no extras at all nothing is loaded, and mFaceBitmap keeps whatever static value it
        // already had.
        if (extras != null) {
            mBitmapProcessor = ImageProcessor.getInstance();
            byte[] fileBytes = extras.getByteArray("image");
            if (fileBytes != null) {
                try {
                    // Undecodable bytes give null here, and configBitmap then throws on copy,
                    // which lands in the catch below.
                    Bitmap mBitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
                    // The singleton keeps the unconverted original, so restoreBitmap can rebuild a
                    // fresh copy without the drawn overlays.
                    ImageProcessor.getInstance().setBitmap(mBitmap);
                    clearMFaceBitmap();
                    mFaceBitmap = configBitmap(mBitmap);
                } catch (Exception e) {
                    // The previous bitmap may be recycled already, so none is left to show.
                    mFaceBitmap = null;
                }
            } else {
                if (activityState == null) {
                    openBitmap(imageURIString);
                } else {
                    restoreBitmap();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAgain) {
            onBackPressed();
        } else if (v.getId() == R.id.btnShare) {
            File imagePath;
            String shareSubMessage = getString(R.string.share_facebook_text_sub) + " " + getString(R.string.app_store_location);
            // The image is written to a file first because the share intent carries a file URI
            // rather than bitmap data.
            imagePath = saveImagetoSDCard(mFaceBitmap);
            if (imagePath != null) {
                ShareViaFacebook(this, getString(R.string.share_facebook_subject), shareSubMessage, imagePath);
            } else {
                Toast.makeText(getApplicationContext(), "Error during image saving", Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btnRescan) {
            // Relaunching with the same intent reloads from the same extras, so faces are detected
            // again and get new random overlays.
            Intent intent = getIntent();
            // The new instance recycles the shared bitmap, so this view lets go of it first.
            imgResult.setImageDrawable(null);
            finish();
            startActivity(intent);
        } else if (v.getId() == R.id.btnSave) {
            // Save to storage
            String imgPath = SaveToStorageUtil.save(ResultActivity.mFaceBitmap, this);
            ImageScannerAdapter adapter = new ImageScannerAdapter(this);
            adapter.scanImage(imgPath);
            Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Clears (recycles) the mFaceBitmap.
     */
    public void clearMFaceBitmap() {
        // Null on the first load in a process, when there is nothing to recycle.
        if (mFaceBitmap != null) {
            mFaceBitmap.recycle();
        }
    }


    /**
     * Makes a mutable RGB_565 copy, since the platform FaceDetector accepts only RGB_565 and the
     * canvas needs a mutable target. Each odd dimension is then dropped by one pixel; for example,
     * 641x481 becomes 640x481 and then 640x480.
     */
    public Bitmap configBitmap(Bitmap img) {
        Bitmap bitmap = img.copy(Bitmap.Config.RGB_565, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w % 2 == 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w - 1, h, false);
        }
        if (h % 2 == 1) {
            // Uses the already even width together with the original height.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), h - 1, false);
        }

        return bitmap;
    }

    /**
     * Expects mFaceBitmap to be non-null and prepared by configBitmap; the detector is rebuilt on
     * each call to match its size.
     */
    public void DetectFaces() {
        // Detect faces in the image and draw a toon face over each one
        // -----------------------------------------------------------------//
        imageWidth = mFaceBitmap.getWidth();
        imageHeight = mFaceBitmap.getHeight();
        imgResult.setImageBitmap(mFaceBitmap);

        myFace = new FaceDetector.Face[numberOfFace];
        myFaceDetect = new FaceDetector(imageWidth, imageHeight, numberOfFace); // create a FaceDetect object to handle details of the image



        // Fills myFace from index 0 and returns the count found; entries past that count are not
        // touched.
        numberOfFaceDetected = myFaceDetect.findFaces(mFaceBitmap, myFace);


        Paint ditherPaint = new Paint();
        ditherPaint.setDither(true);
        // The canvas targets mFaceBitmap itself, so the overlays change the shared bitmap in place
        // rather than a copy.
        canvas.setBitmap(mFaceBitmap);
        canvas.drawBitmap(mFaceBitmap, 0, 0, ditherPaint);

        if (numberOfFaceDetected > 0) {
            for (int i = 0; i < numberOfFaceDetected; i++) {
                FaceDetector.Face face = myFace[i];
                PointF myMidPoint = new PointF();
                face.getMidPoint(myMidPoint);
                myEyesDistance = face.eyesDistance();
                // Both bounds are inclusive, so every one of the eleven overlays can be chosen.
                numRnd = RandomValue(0, imgToonFace.length - 1);

                // scale the toon face to the eyes distance
                imgToonShow = Bitmap.createScaledBitmap(imgToonFace[numRnd], (int) (myEyesDistance * 10) / 3, (int) (myEyesDistance * 10) / 3, false);

                // Left edge is midpoint x minus 1.5 eye distances, top edge is midpoint y minus
                // 1.4; for eyes 60 px apart at (300, 250), that places it at (210, 166).
                canvas.drawBitmap(imgToonShow, (int) (myMidPoint.x) - (myEyesDistance * 3 / 2), (int) (myMidPoint.y) - (myEyesDistance * 7 / 5), mPaint);
            }
        }
    }

    public int RandomValue(int min, int max) {
        // Inclusive range: min 0 and max 10 give nextInt(11), which yields 0 to 10.
        return rnd.nextInt((max - min) + 1) + min;
    }

    /**
     * Returns the written JPEG file, or null if opening or writing the file threw.
     */
    public File saveImagetoSDCard(Bitmap bitmap) {
        File file;
        // If mkdirs fails, it is only logged; the stream below then throws, and null is returned.
        File appPathDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TrollFaceCamera");
        if (!appPathDir.exists()) {
            if (!appPathDir.mkdirs()) {
                Log.d("trollfacecamera", "failed to create directory");
            }
        }
        // Names have one-second resolution, so two saves in the same second share one file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        file = new File(appPathDir, imageFileName);
        boolean success = false;
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!success) {
            file = null;
        }
        return file;
    }

    /**
     * Targets the first resolved activity whose class name contains "facebook"; if there is none,
     * nothing is started and no message is shown.
     */
    public static void ShareViaFacebook(Context ctx, String subject, String text, File imgPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);

        // See if official Facebook app is found
        List<ResolveInfo> activityList = ctx.getPackageManager().queryIntentActivities(share, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("facebook")) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                // The image stream is attached only once a matching activity has been found.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgPath));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                ctx.startActivity(share);
                break;
            }
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only whether this is null matters; restoreBitmap reads the bitmap from the singleton
        // itself.
        return mBitmapProcessor;
    }

    private void restoreBitmap() {
        // If the singleton holds no bitmap, mFaceBitmap is left unchanged.
        Bitmap bitmap = ImageProcessor.getInstance().getBitmap();
        if (bitmap != null) {
            clearMFaceBitmap();
            mFaceBitmap = configBitmap(bitmap);
        }
    }

    //open a bitmap from the uri
    private void openBitmap(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            // A read failure throws IOException before the singleton or mFaceBitmap is touched.
            Bitmap bitmap = BitmapScalingUtil.bitmapFromUri(this, uri);
            mBitmapProcessor = ImageProcessor.getInstance();
            ImageProcessor.getInstance().setBitmap(bitmap);
            clearMFaceBitmap();
            mFaceBitmap = configBitmap(bitmap);
        } catch (IOException exception) {
            // Nothing to show: onCreate then closes rather than show the previous photo.
            mFaceBitmap = null;
            exception.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
