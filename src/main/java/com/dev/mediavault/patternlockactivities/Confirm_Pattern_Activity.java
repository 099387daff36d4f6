/*
 * Pattern lock screen that checks a drawn pattern or a fingerprint against stored settings, opens
 * the next screen on success, and can take a front-camera photo after a wrong attempt. Setup runs
 * from isStealthModeEnabled, which assigns the shared prefs field that onResume and openNextScreen
 * later read. Storage access is requested first, then vault folders are created, then camera
 * permission is requested. The camera is opened only while a preview surface exists, and
 * surfaceCreated and surfaceDestroyed open and release it. A wrong pattern starts CaptureTask,
 * which calls takePicture off the main thread; the picture callback saves a JPEG file and records
 * it with VaultDatabase.insertAlert.
 */
package com.dev.mediavault.patternlockactivities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Security_Question_Forget;
import com.dev.mediavault.activities.Activity_Security_Question_Setup;
import com.dev.mediavault.activities.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import fingerprint.FingerprintHelper;
import fingerprint.FingerprintListener;

import com.google.android.gms.ads.AdListener;

public class Confirm_Pattern_Activity extends ConfirmPatternActivity implements SurfaceHolder.Callback {
    VaultDatabase mediaDatabase;
    String albumName = "";

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    Camera.PictureCallback pictureCallback;
    SharedPreferences prefs;

    private FingerprintHelper fingerprintHelper;

    /**
     * Runs takePicture on a background thread so the camera call does not block the lock screen;
     * its "Done" result is ignored.
     */
    private class CaptureTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected String doInBackground(String... params) {
            takePicture();
            return "Done";
        }
    }

    /**
     * All screen setup is done inside this override. It returns true only when the stored
     * visibility preference is something other than "visible"; the default "visible" gives false.
     */
    @Override
    protected boolean isStealthModeEnabled() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mButtonContainer.setVisibility(View.GONE);
        final Button button = findViewById(R.id.pl_forget_password);
        button.setVisibility(View.VISIBLE);
        button.setText(getString(R.string.strForgetPattern));
        button.setOnClickListener(v ->
                onForgotPatternClick(v)
        );

        // prefs must be set before onResume and openNextScreen run, because both read it without a
        // null check.
        prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        requestStoragePermissions();
        setupFingerprint();

        mediaDatabase = new VaultDatabase(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String appPackageName = extras.getString("APP_PACKAGE_NAME");
            // With no package name extra, the default icon in imageView1 stays; an unknown package
            // is caught and only logged.
            if (appPackageName != null && !appPackageName.equals("")) {
                try {
                    Drawable drawable = getPackageManager().getApplicationIcon(appPackageName);
                    ImageView appIcon = findViewById(R.id.imageView1);
                    appIcon.setImageDrawable(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Ads load only when the network is up and the upgrade preference is still empty.
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) {
            loadAdView();
        }

        return !prefs.getString(AppConstants.prefPatternVisibility, "visible").equals("visible");
    }

    /**
     * Builds the helper with a 90000 ms (90 second) timeout. Construction errors are caught,
     * leaving fingerprintHelper null and both flags false, so the prompt text is left unchanged.
     */
    private void setupFingerprint() {
        boolean fingerprintSupported = false;
        boolean fingerprintEnrolled = false;
        try {
            fingerprintHelper = new FingerprintHelper.Builder(this, fingerprintListener)
                    .setTimeoutMillis(90000L)
                    .setKeyName(MainActivity.class.getSimpleName())
                    .setEnabled(true)
                    .build();
            fingerprintSupported = fingerprintHelper.isHardwareDetected();
            fingerprintEnrolled = fingerprintHelper.hasEnrolledFingerprints();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fingerprintSupported && fingerprintEnrolled) {
            mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
        } else {
            Log.d("TAG", "Fingerprint not supported");
        }

        // The stored preferences override the hardware check: with the defaults ("false" for
        // supported), listening is stopped and the prompt goes back to drawing a pattern.
        String supportedPref = VaultUtils.getStringPref(this, AppConstants.prefFingerprintSupported, "false");
        String unlockPref = VaultUtils.getStringPref(this, AppConstants.prefFingerprintUnlock, "true");
        if (supportedPref.equals("false") || unlockPref.equals("false")) {
            try {
                if (fingerprintHelper != null) {
                    fingerprintHelper.stopListening();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
        }
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // A null stored pattern never equals a computed hash, so nothing unlocks until a pattern
        // has been set.
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        final String encodedPattern = prefs.getString(AppConstants.prefPattern, null);
        // The hash must be made with the same PatternUtils.patternToSha1String encoding that Set_Pattern_Activity
        // writes under prefPattern, or no drawing will ever match.
        final String hashedPattern = PatternUtils.patternToSha1String(pattern);
        // On a match the next screen is chosen the same way as in openNextScreen: setup of a
        // security question when none is stored, otherwise MainActivity.
        if (TextUtils.equals(hashedPattern, encodedPattern)) {
            String question = prefs.getString(AppConstants.prefQuestion, "");
            Intent intent;
            if (question.equals(""))
                intent = new Intent(this, Activity_Security_Question_Setup.class);
            else
                intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        // The hash is computed again here; the result is the same comparison as above, so true is
        // returned exactly when the next screen was started.
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), encodedPattern);
    }

    private void onForgotPatternClick(View view) {
        Intent intent = new Intent(this, Activity_Security_Question_Forget.class);
        // The flag is the string "true", not a boolean. onForgotPassword sends the same extra.
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
    }

    /**
     * Does the same as onForgotPatternClick, for when the base class reports a forgot-password
     * action.
     */
    @Override
    protected void onForgotPassword() {
        Intent intent = new Intent(this, Activity_Security_Question_Forget.class);
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
    }

    @Override
    protected void onWrongPattern() {
        // Takes a break-in photo in the background when alerts are switched on
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        String value = prefs.getString(AppConstants.prefAlertOnOff, "true");
        if (value.equals("true")) {
            new CaptureTask().execute();
        }
    }

    /**
     * Routes helper callbacks into mMessageText. A recognized finger unlocks through
     * openNextScreen. For failures, codes -102 and -104 restore the draw-pattern prompt, code 208
     * shows the helper's own message, and any other code leaves the text as it is.
     */
    FingerprintListener fingerprintListener = new FingerprintListener() {
        @Override
        public void onAuthenticationResult(boolean recognized, int code, CharSequence message) {
            if (recognized) {
                openNextScreen();
            } else {
                if (fingerprintHelper != null) {
                    switch (code) {
                        case -102:
                        case -104:
                            mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
                            break;
                        case 208:
                            mMessageText.setText(message);
                            break;
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(boolean permanently, final long durationMillis) {
            if (permanently) {
                showFingerprintPrompt();
            } else {
                showNoMatchMessage();
            }
            // A positive duration always ends with the no-match text, even after
            // showFingerprintPrompt ran for a permanent change.
            if (durationMillis > 0) {
                mMessageText.setText(getString(R.string.no_match));
            }
        }
    };

    /**
     * The helper's state is saved next to the activity state and restored in
     * onRestoreInstanceState, but only if the helper was built.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fingerprintHelper != null) fingerprintHelper.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (fingerprintHelper != null) fingerprintHelper.restoreState(savedState);
    }

    /**
     * Reads the security question preference: an empty value means none has been set, so setup
     * opens instead of MainActivity. finish removes the lock screen so Back cannot return to it.
     */
    private void openNextScreen() {
        String question = prefs.getString(AppConstants.prefQuestion, "");
        Intent intent;
        if (question.equals(""))
            intent = new Intent(this, Activity_Security_Question_Setup.class);
        else
            intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showFingerprintPrompt() {
        mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
    }

    private void showNoMatchMessage() {
        mMessageText.setText(getString(R.string.no_match));
    }

    private void loadAdView() {
        final AdView adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private Bitmap capturedBitmap;

    /**
     * Rotates about the origin and lets createBitmap re-fit the result, so a 640x480 source turned
     * 270 degrees comes back as 480x640. Filtering is on.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Writes a JPEG at quality 60 into the alerts folder, which createVaultFolders must have made.
     * A file with the same name is deleted first. Null is returned when the write failed.
     */
    private String saveBitmap(Bitmap bitmapImage, String name) {
        File alertsDir = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.alertsDirName);
        File imageFile = new File(alertsDir, name);
        if (imageFile.exists())
            imageFile.delete();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return imageFile.getAbsolutePath();
    }

    /**
     * The preview is started first because the camera only delivers a picture while a preview is
     * running. This does nothing while camera is null, for example when there is no front camera,
     * permission was denied or the surface is gone. pictureCallback is set only by startCameraPreview.
     */
    private void takePicture() {
        try {
            if (camera != null) {
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the holder before opening, because openCamera returns early while surfaceHolder is
     * null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Releases the camera and clears both fields, so later captures become no-ops and nothing is
     * opened until the surface is created again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Request 102 comes back from the all-files access settings screen. Folders and camera
     * permission are handled whatever the result; if access was not given, the folder creation
     * simply has no effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            createVaultFolders();
            requestCameraPermission();
        }
    }

    /**
     * Only acts on Android 11 and later. When access is already granted it goes straight on to
     * folders and camera. Otherwise it shows a dialog: Proceed opens the settings screen, and Not
     * now does nothing, so the folders are not created and camera permission is not requested in
     * this session.
     */
    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.strAllFileAccessPermission))
                        .setMessage(getString(R.string.strAllFileAccessPermissionDescription))
                        .setPositiveButton(getString(R.string.strProceed), (dialog, which) ->
                                onAllFilesAccessDialogOk(dialog, which)
                        )
                        .setNegativeButton(getString(R.string.strNotNow), (dialog, which) ->
                                onAllFilesAccessDialogCancel(dialog, which)
                        ).show();
            } else {
                createVaultFolders();
                requestCameraPermission();
            }
        }
    }

    /**
     * The package URI sends the settings screen to this app's own entry, and result code 102 is
     * matched in onActivityResult.
     */
    private void onAllFilesAccessDialogOk(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 102);
    }

    private static void onAllFilesAccessDialogCancel(DialogInterface dialogInterface, int which) {

    }

    /**
     * Frees the fingerprint helper when the activity is destroyed. Errors are logged, so a failing
     * release cannot stop the activity from closing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fingerprintHelper != null) {
                fingerprintHelper.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Nothing is opened while no preview surface exists: surfaceCreated opens the camera then.
     * -1 means there is no front camera, and camera stays null. The preview is still attempted,
     * and its failure is caught there.
     */
    private void openCamera() {
        if (surfaceHolder == null) return;
        try {
            int frontFacingCameraId = findFrontCameraId();
            if (frontFacingCameraId != -1) {
                camera = Camera.open(findFrontCameraId());
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (IOException e) {
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        startCameraPreview();
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when none is found. For example,
     * with camera 0 facing back and camera 1 facing front, the result is 1.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Chooses the preview size, starts the preview and sets up pictureCallback. Errors are logged,
     * and pictureCallback then stays as it was.
     */
    private void startCameraPreview() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
            // 320x240 is used unless some supported width lies strictly between 1200 and 1400. The
            // last such size in the list wins: with 1280x720 and then 1280x960, the preview is
            // 1280x960.
            int width = 320;
            int height = 240;
            for (int i = 0; i < previewSizes.size(); i++) {
                int sizeWidth = previewSizes.get(i).width;
                if (sizeWidth > 1200 && sizeWidth < 1400) {
                    height = previewSizes.get(i).height;
                    width = previewSizes.get(i).width;
                }
            }
            if (width != 0 && height != 0)
                parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            camera.startPreview();
            pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The JPEG bytes are decoded first. A landscape result, where width is greater
                    // than height, is turned 270 degrees so it is saved upright as portrait.
                    capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    int GALLERY_IMAGE_ORIENTATION = 270;
                    if (capturedBitmap.getHeight() < capturedBitmap.getWidth())
                        capturedBitmap = rotateBitmap(capturedBitmap, GALLERY_IMAGE_ORIENTATION);
                    // The file name is a dot followed by the day, month, year and time to the
                    // second in dd-MM-yyyy_HHmmss form. A second photo within the same second
                    // replaces the first, because saveBitmap deletes an existing file with that
                    // name.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy_HHmmss", Locale.ENGLISH);
                    String dateTime = format.format(new Date());
                    String filePath = saveBitmap(capturedBitmap, "." + dateTime);
                    if (albumName == null)
                        albumName = "Media Vault";
                    if (albumName.equals(""))
                        albumName = "Media Vault";
                    // A row is added only when the file was written, so a failed save leaves no
                    // alert entry.
                    if (filePath != null)
                        mediaDatabase.insertAlert("Media Vault", dateTime, filePath);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses by Android version. Android 11 and later use all-files access. Android 6 to 10 use
     * the runtime write permission with request 101. Older versions get permissions at install, so
     * they go straight to folders and camera.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestAllFilesAccess();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createVaultFolders();
                requestCameraPermission();
            } else
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            createVaultFolders();
            requestCameraPermission();
        }
    }

    /**
     * Each folder is made only when it is missing. mkdir does not create parent folders, so the
     * vault folder must come before alerts and the marker folder before its suffix folder. A
     * failed mkdir is ignored.
     */
    private void createVaultFolders() {
        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName)).exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName);
            f.mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName)).exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName);
            f.mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.alertsDirName)).exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.alertsDirName);
            f.mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName)).exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName);
            f.mkdir();
        }

        if (!(new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix)).exists()) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix);
            f.mkdir();
        }
    }

    /**
     * Opens the camera directly when permission is already granted, or asks for it with request
     * 100. openCamera still does nothing until the surface exists.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
        } else {
            openCamera();
        }
    }

    /**
     * Only the first grant result is read, since each request asks for one permission. A 101 grant
     * goes on to ask for the camera with 100, so the two permissions are asked for one after the
     * other, never together.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else
                Toast.makeText(this, "CAMERA " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 101) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createVaultFolders();
                requestCameraPermission();
            } else {
                Toast.makeText(this, "WRITE_EXTERNAL_STORAGE " + getString(R.string.strPermissionIsNecessaryForBreakInAlerts), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The surface callback is added on every resume. The camera itself is opened later, through
     * surfaceCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        SurfaceView cameraView = findViewById(R.id.surfaceView);
        SurfaceHolder holder = cameraView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        String supportedPref = prefs.getString(AppConstants.prefFingerprintSupported, "false");
        String unlockPref = prefs.getString(AppConstants.prefFingerprintUnlock, "true");
        // Listening starts only when both preferences are exactly "true" and the helper was built.
        if (fingerprintHelper != null && supportedPref.equals("true") && unlockPref.equals("true")) {
            fingerprintHelper.startListening();
        }
    }

    /**
     * Stops the listening that onResume started, so the fingerprint sensor is not held while the
     * screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (fingerprintHelper != null) {
                fingerprintHelper.stopListening();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
