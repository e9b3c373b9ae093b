package com.galnetra.guessagecamera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.galnetra.guessagecamera.Utils.BitmapScalingUtil;
import com.galnetra.guessagecamera.Utils.ImageProcessor;
import com.galnetra.guessagecamera.Utils.ImageScannerAdapter;
import com.galnetra.guessagecamera.Utils.SaveToStorageUtil;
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


    Button btnAgain; // button to take new photo again
    Button btnShare; // share photo to Facebook
    Button btnRescan; // try again face detection
    Button btnSave; // save in local directory

    ImageView imgResult;
    float myEyesDistance; // eye distance
    int numberOfFaceDetected; // # of faces


    public int imageWidth, imageHeight; // image size
    /**
     * findFaces fills at most this many slots of myFace; further faces are ignored.
     */
    public int numberOfFace = 10;
    public FaceDetector myFaceDetect;
    public FaceDetector.Face[] myFace;

    Canvas canvas = new Canvas(); // for drawing something
    Paint mPaint = new Paint(); // for drawing something
    Paint mTextPaint = new Paint(); // drawing text
    Bitmap imgAge; // age badge image
    /**
     * Static, so the bitmap outlives this instance; every load path recycles the previous one
     * before replacing it.
     */
    public static Bitmap mFaceBitmap; // image to show

    Random rnd = new Random();
    Handler mHandler = new Handler();

    private ImageProcessor imageProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initialize();

        AdView mAdView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // A photo that could not be read leaves no bitmap: say so and close.
        if (mFaceBitmap == null) {
            Toast.makeText(getApplicationContext(), "Error during image loading", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DetectFaces();
    }
    private void initialize()
    {
        imgResult = findViewById(R.id.imgResult);

        btnAgain=findViewById(R.id.btnAgain);
        btnShare=findViewById(R.id.btnShare);
        btnRescan=findViewById(R.id.btnRescan);
        btnSave = findViewById(R.id.btnSave);

        btnAgain.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnRescan.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // load age badge image
        imgAge = BitmapFactory.decodeResource(getResources(), R.drawable.age);
        // DetectFaces places the badge with fixed pixel offsets (-68, -87) that assume this
        // 100x100 size.
        imgAge = Bitmap.createScaledBitmap(imgAge, 100, 100, false);

        String filepath = getIntent().getStringExtra(getString(R.string.image_uri_flag));

        // Non-null only when this instance replaces one destroyed for a configuration change; it
        // picks restoreBitmap over reloading from the URI.
        final Object data = getLastNonConfigurationInstance ();

        //Get image passed by intent
        final Bundle b = getIntent().getExtras();
        // Without extras nothing is loaded, and DetectFaces runs on whatever mFaceBitmap already
        // holds.
        if(b!=null){
            imageProcessor = ImageProcessor.getInstance();
            byte[] byteArray=b.getByteArray("image");
            if(byteArray != null) {
                try {
                    Bitmap mBitmap= BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);
                    // Keeps the unconverted bitmap so restoreBitmap can rebuild mFaceBitmap from
                    // it after a configuration change.
                    ImageProcessor.getInstance().setBitmap(mBitmap);
                    // Release the previous static bitmap's pixels before the field is overwritten.
                    clearMFaceBitmap();
                    // convert Bitmap to RGB_565 with even dimensions for FaceDetector
                    mFaceBitmap = configBitmap(mBitmap);
                }catch (Exception e){
                    // The previous bitmap may be recycled already, so none is left to show.
                    mFaceBitmap = null;
                }
            }
            else {

                if (data == null) {
                    openBitmap(filepath);
                } else {
                    restoreBitmap();
                }
            }

        }


        // Replaces the field initializers; mPaint draws face boxes and the badge, mTextPaint the
        // age.
        mPaint = new Paint();
        mPaint.setAntiAlias(true); //Boolean Flag indicating whether or not antialiasing is enabled. Enabling antialiasing will cause text to be rendered with smooth edges
        mPaint.setDither(true); //Boolean flag indicating whether or not the Paint’s color is dithered. When the dithering flag is set, drawing will treat the Paint’s color and shader as if it had high precision, and will use the appropriate dithering when the color must be quantized to the destination’s pixel format (if it is different than the high precision pixels from this paint)
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);   //Paint.Style — The Style specifies if the primitive being drawn is filled, stroked, or both (in the same color).
        mPaint.setStrokeWidth(3);    //Set the stroke width for this paint, in pixels.
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTextSize(50);
        mTextPaint.setColor(Color.rgb(255, 116, 0));
        mTextPaint.setStyle(Paint.Style.FILL);

    }


    //OnClick Method
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAgain)
        {
            this.onBackPressed();
        }
        else if (v.getId() == R.id.btnShare)
        {
            String strContent = getString(R.string.share_facebook_text_sub) + " " + getString(R.string.app_store_location);

            // The share needs a file on disk; null means the write failed.
            File imageFile = saveImagetoSDCard(mFaceBitmap);

            if (imageFile != null) {
                ShareViaFacebook(this, getString(R.string.share_facebook_subject), strContent, imageFile);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error during image saving", Toast.LENGTH_LONG).show();
            }

        }
        else if (v.getId() == R.id.btnRescan)
        {
            // Restarting with the same intent reruns onCreate, so the image is reloaded, faces
            // detected again and new ages drawn.
            Intent intent = getIntent();
            // The new instance recycles the shared bitmap, so this view lets go of it first.
            imgResult.setImageDrawable(null);
            finish();
            startActivity(intent);
        }
        else if(v.getId() == R.id.btnSave){
            // Saves the annotated bitmap, boxes and ages included; the toast is shown whatever
            // save returns.
            String fileName = SaveToStorageUtil.save(mFaceBitmap, this);
            ImageScannerAdapter fileCon = new ImageScannerAdapter(this);
            fileCon.scanImage(fileName);
            Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
        }
    }

    public void clearMFaceBitmap(){
        if(mFaceBitmap != null) mFaceBitmap.recycle();

    }
    // has to scale Bitmap to get an image that can be processed
    public Bitmap configBitmap(Bitmap myBitmap)
    {
        // Mutable RGB_565 copy: FaceDetector needs RGB_565, and the canvas in DetectFaces draws
        // onto this bitmap.
        Bitmap faceBitmap = myBitmap.copy(Bitmap.Config.RGB_565, true);
        int imgWidth = faceBitmap.getWidth();
        int imgHeight = faceBitmap.getHeight();

        // Drops one column or row by rescaling, e.g. 1001x750 becomes 1000x750.
        if (imgWidth % 2 == 1) {
            faceBitmap = Bitmap.createScaledBitmap(faceBitmap, imgWidth - 1, imgHeight, false);
        }

        if (imgHeight % 2 == 1) {
            faceBitmap = Bitmap.createScaledBitmap(faceBitmap, faceBitmap.getWidth(), imgHeight - 1, false);
        }
        return faceBitmap;
    }
    // To detect faces on image
    public void DetectFaces()
    {
        // Relies on initialize having set mFaceBitmap.
        imageWidth = mFaceBitmap.getWidth();
        imageHeight = mFaceBitmap.getHeight();

        imgResult.setImageBitmap(mFaceBitmap);

        myFace = new FaceDetector.Face[numberOfFace];
        // The detector's dimensions come from the same bitmap later passed to findFaces, so they
        // match.
        myFaceDetect = new FaceDetector(imageWidth, imageHeight, numberOfFace);

        numberOfFaceDetected = myFaceDetect.findFaces(mFaceBitmap, myFace); //find Faces save in the array myFaces

        Paint myPaint = new Paint();
        myPaint.setDither(true);

        // Boxes and text are drawn into mFaceBitmap itself, so sharing and saving include them.
        canvas.setBitmap(mFaceBitmap); //set the bitmap to be drawn to

        canvas.drawBitmap(mFaceBitmap, 0, 0, myPaint);

        if( numberOfFaceDetected > 0){ //if a face is detected

            // Only the first numberOfFaceDetected slots are filled; the rest stay null.
            for(int i = 0; i < numberOfFaceDetected; i++){
                FaceDetector.Face face = myFace[i];

                PointF myMidPoint = new PointF();
                face.getMidPoint(myMidPoint);

                myEyesDistance = face.eyesDistance(); //eyes distance

                // Box is 3 eye distances wide, from 1.2 above to 1.7 below the midpoint; eyes 40
                // px apart at (200,300) give (140,252)-(260,368).
                canvas.drawRect((int)(myMidPoint.x - myEyesDistance * 1.5), (int)(myMidPoint.y - myEyesDistance * 1.2), (int)(myMidPoint.x + myEyesDistance * 1.5), (int)(myMidPoint.y + myEyesDistance * 1.7), mPaint); //Draw rectangle


                // Badge left edge sits 68 px left of the midpoint and its top 87 px above the box
                // top; in the example, (132,165).
                canvas.drawBitmap(imgAge, (int) myMidPoint.x - 68, (int) (myMidPoint.y - myEyesDistance * 1.2 - 87), mPaint);

                // The age is random, not derived from the face; each face gets its own draw.
                int score = RandomValue(DataManager.minAge, DataManager.maxAge);
                // Baseline 20 px above the box top, inside the badge; in the example (170,232).
                canvas.drawText(String.valueOf(score), (int) myMidPoint.x - 30, (int) (myMidPoint.y - myEyesDistance * 1.2 - 20), mTextPaint);

            }
        }
    }
    // random value in [min, max]
    public int RandomValue(int min, int max) {
        // nextInt excludes its bound, so +1 makes max reachable; 5 and 40 give nextInt(36)+5. If
        // max is below min the bound is not positive and nextInt throws.
        return rnd.nextInt((max - min) + 1) + min;
    }

    public File saveImagetoSDCard(Bitmap myBitmap) {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();

        File folderHowOldCamera = new File(root + "/HowOldCamera");
        // A failed mkdirs is only logged; the FileOutputStream below then fails and null is
        // returned.
        if (!folderHowOldCamera.exists())
            if (!folderHowOldCamera.mkdirs()) {
                Log.d("howoldcamera", "failed to create directory");
            }


        // Second resolution: two saves within the same second write to the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File imageFile = new File(folderHowOldCamera, "IMG_" + timeStamp
                + ".jpg"); // the File to save to
        boolean success = false;
        try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
            // JPEG, as the file's name says, at full quality.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close(); // do not forget to close the stream
            // Set only after close returns, so any earlier exception yields null.
            success = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        if(!success) imageFile = null;
        return imageFile;
    }

    /**
     * Show the share facebook dialog if available
     *
     * @param context
     * @param dialogTitle
     * @param contentText
     * @param imageFile
     */
    public static void ShareViaFacebook(Context context, String dialogTitle,
                                        String contentText, File imageFile) {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);

        share.setType("image/*");

        share.putExtra(android.content.Intent.EXTRA_SUBJECT, dialogTitle);
        share.putExtra(android.content.Intent.EXTRA_TEXT, contentText);

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> appList = pm.queryIntentActivities(share, 0);

        // Only activities whose class name contains lowercase "facebook" match, and the first
        // match is launched; with no match nothing happens and the user gets no feedback.
        for (final ResolveInfo app : appList) {
            if ((app.activityInfo.name).contains("facebook")) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);

                share.addCategory(Intent.CATEGORY_LAUNCHER);
                // Plain file: URI pointing into public Pictures storage.
                share.putExtra(android.content.Intent.EXTRA_STREAM,
                        Uri.fromFile(imageFile));
                // NEW_TASK lets a non-Activity context start the activity.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                share.setComponent(name);
                context.startActivity(share);
                break;
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return imageProcessor;
    }

    private void restoreBitmap(){
        Bitmap bmpBackup = ImageProcessor.getInstance().getBitmap();
        // A null backup leaves mFaceBitmap as it was.
        if(bmpBackup != null) {
            if (mFaceBitmap != null)
                mFaceBitmap.recycle();
            // convert Bitmap to RGB_565 with even dimensions for FaceDetector
            mFaceBitmap = configBitmap(bmpBackup);
        }

    }

    private void openBitmap(String uriStr){
        try {
            Bitmap bmpBackup = BitmapScalingUtil.bitmapFromUri(this, Uri.parse(uriStr));
            imageProcessor = ImageProcessor.getInstance();
            // Stores the unconverted bitmap so restoreBitmap can reconvert it after a
            // configuration change.
            ImageProcessor.getInstance().setBitmap(bmpBackup);
            if (mFaceBitmap != null)
                mFaceBitmap.recycle();
            // convert Bitmap to RGB_565 with even dimensions for FaceDetector
            mFaceBitmap = configBitmap(bmpBackup);
        } catch (IOException e) {
            // Nothing to show: onCreate then closes rather than show the previous photo.
            mFaceBitmap = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
