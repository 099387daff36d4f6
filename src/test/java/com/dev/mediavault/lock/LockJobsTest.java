/*
 * Runs the unlock flows from the app's start screen. Each test writes preferences directly, builds
 * Activity_Navigation, which finishes at once and starts the screen the stored state calls for,
 * and then drives that screen through clicks, typed text or detected patterns. next() takes the
 * last started intent, checks its target and builds that activity from it, while startedNothing()
 * shows that a refused input opened nothing. Results are read back from the same shared
 * preferences the screens write. The camera test installs a shadow that returns a real JPEG, so
 * the break-in photo is written, decoded and matched to its database row.
 */
package com.dev.mediavault.lock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Login;
import com.dev.mediavault.activities.Activity_Navigation;
import com.dev.mediavault.activities.Activity_PIN_Change;
import com.dev.mediavault.activities.Activity_PIN_Setup;
import com.dev.mediavault.activities.Activity_Security_Question_Forget;
import com.dev.mediavault.activities.Activity_Security_Question_Setup;
import com.dev.mediavault.activities.MainActivity;
import com.dev.mediavault.patternlockactivities.Confirm_Pattern_Activity;
import com.dev.mediavault.patternlockactivities.Set_Pattern_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock jobs (1-8 of shared/JOBS.md), each from Activity_Navigation, the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    /**
     * The top row left to right, then one step down; WRONG_PATTERN follows the bottom row and ends
     * on the same cell, so their SHA-1 strings differ.
     */
    private static final List<PatternView.Cell> PATTERN = Arrays.asList(PatternView.Cell.of(0, 0),
            PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2));
    private static final List<PatternView.Cell> WRONG_PATTERN = Arrays.asList(PatternView.Cell.of(2, 0),
            PatternView.Cell.of(2, 1), PatternView.Cell.of(2, 2), PatternView.Cell.of(1, 2));

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the app reads, named by AppConstants.prefsName.
        prefs = app.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        // The camera permission is granted to every test, since the break-in photo test opens the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.prepare();
    }

    private void store(String... keysAndValues) {
        SharedPreferences.Editor editor = prefs.edit();
        // Arguments come in key-value pairs; an odd count throws on the missing value. commit()
        // writes at once, so an activity built next reads the values.
        for (int i = 0; i < keysAndValues.length; i += 2) editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        editor.commit();
    }

    private void storeUnlock(String unlockType) {
        // A full lock setup: PIN 1234, question Q? with answer Rex, the given unlock type, and
        // PATTERN in the SHA-1 string form it is compared in.
        store(AppConstants.prefPassword, "1234", AppConstants.prefQuestion, "Q?", AppConstants.prefAnswer, "Rex",
                AppConstants.prefUnlockType, unlockType, AppConstants.prefPattern, PatternUtils.patternToSha1String(PATTERN));
    }

    /** The screen that the activity started last, built from that intent. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Taking the intent removes it from the queue, so a later call sees only screens started
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent it was started with, so its extras reach it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void startedNothing(Activity from) {
        // A null next intent means the action started no screen.
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T startFromNavigation(Class<T> expected) {
        // Navigation decides from the stored preferences which screen comes first.
        Activity navigation = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        // Navigation finishes itself once it has forwarded.
        assertTrue(navigation.isFinishing());
        return next(navigation, expected);
    }

    private static void enterPin(Activity_Login login, String pin) {
        // Keys are matched by their label, not their id, so this still works when the keyboard is
        // shuffled: each digit presses the one key showing it.
        for (char digit : pin.toCharArray()) {
            for (int id : new int[]{R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
                    R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9}) {
                Button key = login.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(digit))) key.performClick();
            }
        }
        // OK submits whatever digits were entered.
        login.findViewById(R.id.btnOK).performClick();
    }

    /** Draws the pattern, continues, draws it again and confirms. */
    private static void drawNewPattern(Set_Pattern_Activity setPattern) {
        // First drawing, then continue; the second drawing and the same button confirm it.
        setPattern.onPatternDetected(PATTERN);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        setPattern.onPatternDetected(PATTERN);
        setPattern.findViewById(R.id.pl_right_button).performClick();
    }

    @Test
    public void firstRunSetsPinThenQuestionThenOpensHome() {
        Activity_PIN_Setup pinSetup = startFromNavigation(Activity_PIN_Setup.class);
        type(pinSetup, R.id.editText1, "4321");
        type(pinSetup, R.id.EditText01, "4321");
        // TextView02 is the save control of both PIN screens.
        pinSetup.findViewById(R.id.TextView02).performClick();
        // The PIN is stored as a salted hash, not as typed.
        assertFalse("4321".equals(prefs.getString(AppConstants.prefPassword, "")));

        Activity_Security_Question_Setup questionSetup = next(pinSetup, Activity_Security_Question_Setup.class);
        ((Spinner) questionSetup.findViewById(R.id.spChooseQuestion)).setSelection(2);
        // Spinner position 2 is stored as the first-car question text, as the next assertion
        // checks.
        type(questionSetup, R.id.editTextAnswer, "Beetle");
        questionSetup.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.strQuestionWhatWasYourFirstCar), prefs.getString(AppConstants.prefQuestion, ""));
        assertEquals("Beetle", prefs.getString(AppConstants.prefAnswer, ""));
        next(questionSetup, MainActivity.class);

        // A second start now finds a question and sends the user to log in.
        Activity_Login login = startFromNavigation(Activity_Login.class);
        // The old default 1234 is refused; only the new PIN opens home.
        enterPin(login, "1234");
        startedNothing(login);
        enterPin(login, "4321");
        next(login, MainActivity.class);
    }

    @Test
    public void pinSetupRefusesEmptyUnmatchedAndShortPins() {
        Activity_PIN_Setup pinSetup = startFromNavigation(Activity_PIN_Setup.class);
        // Both empty, mismatched, confirmation empty, and matched but three digits long; each
        // leaves the password empty and opens nothing.
        String[][] refused = {{"", ""}, {"1234", "1235"}, {"1234", ""}, {"123", "123"}};
        for (String[] pins : refused) {
            type(pinSetup, R.id.editText1, pins[0]);
            type(pinSetup, R.id.EditText01, pins[1]);
            pinSetup.findViewById(R.id.TextView02).performClick();
            assertEquals("", prefs.getString(AppConstants.prefPassword, ""));
            startedNothing(pinSetup);
        }
        // Only the last refusal's toast is checked: a PIN must have at least four characters.
        assertEquals(app.getString(R.string.strPasswordMustBeAtLeast4CharactersLong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionSetupRefusesBlankCustomQuestionAndBlankAnswer() {
        store(AppConstants.prefPassword, "1234");
        Activity_Security_Question_Setup questionSetup = startFromNavigation(Activity_Security_Question_Setup.class);
        ((Spinner) questionSetup.findViewById(R.id.spChooseQuestion)).setSelection(6);
        // Position 6 is the custom-question choice, left blank here while an answer is given.
        type(questionSetup, R.id.editTextAnswer, "x");
        questionSetup.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.security_can_not_be_blank), ShadowToast.getTextOfLatestToast());

        type(questionSetup, R.id.editTextCustomQuestion, "My own?");
        type(questionSetup, R.id.editTextAnswer, "");
        questionSetup.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.security_answer_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        // Nothing is stored until both the question and the answer are filled in.
        assertEquals("", prefs.getString(AppConstants.prefQuestion, ""));

        type(questionSetup, R.id.editTextAnswer, "y");
        questionSetup.findViewById(R.id.btnSubmit).performClick();
        assertEquals("My own?", prefs.getString(AppConstants.prefQuestion, ""));
    }

    @Test
    public void storedPinOpensHomeAndWrongPinIsRefused() {
        storeUnlock("pin");
        Activity_Login login = startFromNavigation(Activity_Login.class);
        // A wrong PIN opens nothing and clears the field for the next try.
        enterPin(login, "1111");
        startedNothing(login);
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPIN)).getText().toString());

        enterPin(login, "1234");
        next(login, MainActivity.class);
        // The login screen closes once home is started.
        assertTrue(login.isFinishing());
    }

    @Test
    public void unlockOpensQuestionSetupWhileNoQuestionIsStored() {
        // Password and pattern are stored but no question, so every unlock route must lead to the
        // question setup.
        store(AppConstants.prefPassword, "1234", AppConstants.prefUnlockType, "pattern",
                AppConstants.prefPattern, PatternUtils.patternToSha1String(PATTERN));
        // Navigation sends a user without a question to its setup; an unlock screen opened
        // otherwise routes there too.
        startFromNavigation(Activity_Security_Question_Setup.class);
        // Built directly, not through navigation, to check that a correct pattern still routes to
        // the question setup.
        Confirm_Pattern_Activity confirm = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        confirm.onPatternDetected(PATTERN);
        next(confirm, Activity_Security_Question_Setup.class);
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        enterPin(login, "1234");
        next(login, Activity_Security_Question_Setup.class);
    }

    @Test
    public void randomKeyboardKeepsEveryDigitOnce() {
        storeUnlock("pin");
        store(AppConstants.prefRandomKeyboard, "true");
        Set<String> orders = new HashSet<>();
        // Five fresh login screens; each must show the ten digits once, and at least two of them
        // in different orders.
        for (int run = 0; run < 5; run++) {
            Activity_Login login = startFromNavigation(Activity_Login.class);
            StringBuilder order = new StringBuilder();
            for (int id : new int[]{R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
                    R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9}) {
                order.append(((Button) login.findViewById(id)).getText());
            }
            char[] sorted = order.toString().toCharArray();
            Arrays.sort(sorted);
            assertEquals("0123456789", new String(sorted));
            orders.add(order.toString());
        }
        // Five identical shuffles in a row are very unlikely, so a single order means the keys are
        // not being shuffled.
        assertTrue("the keys were never shuffled", orders.size() > 1);
    }

    @Test
    public void forgotPinAnswerInAnyCaseLeadsToANewPin() {
        storeUnlock("pin");
        Activity_Login login = startFromNavigation(Activity_Login.class);
        // The forgot link opens the question screen with the stored question filled in.
        login.findViewById(R.id.textViewForgotPIN).performClick();
        Activity_Security_Question_Forget forget = next(login, Activity_Security_Question_Forget.class);
        assertEquals("Q?", ((EditText) forget.findViewById(R.id.editTextQuestion)).getText().toString());

        type(forget, R.id.editTextAnswer, "cat");
        forget.findViewById(R.id.btnSave).performClick();
        // A wrong answer shows an alert with the mismatch message and opens nothing.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.answer_not_match_try_agan), shadowOf(refused).getMessage().toString());
        startedNothing(forget);

        // Stored as "Rex", typed as "rEX": the comparison ignores case.
        type(forget, R.id.editTextAnswer, "rEX");
        forget.findViewById(R.id.btnSave).performClick();
        Activity_PIN_Change change = next(forget, Activity_PIN_Change.class);
        type(change, R.id.editText1, "9876");
        type(change, R.id.EditText01, "9876");
        change.findViewById(R.id.TextView02).performClick();
        assertFalse("9876".equals(prefs.getString(AppConstants.prefPassword, "")));
        // The change screen closes once the new PIN is stored.
        assertTrue(change.isFinishing());
        // The first login screen is still open; the old PIN now fails and the new one opens home.
        enterPin(login, "1234");
        startedNothing(login);
        enterPin(login, "9876");
        next(login, MainActivity.class);
    }

    @Test
    public void patternUnlockWithoutPatternSetsOneAndStoresPatternUnlock() {
        // A pattern unlock is chosen but no pattern is stored, so navigation opens the set-pattern
        // screen.
        store(AppConstants.prefPassword, "1234", AppConstants.prefQuestion, "Q?", AppConstants.prefUnlockType, "pattern");
        Set_Pattern_Activity setPattern = startFromNavigation(Set_Pattern_Activity.class);
        drawNewPattern(setPattern);
        assertEquals(PatternUtils.patternToSha1String(PATTERN), prefs.getString(AppConstants.prefPattern, ""));
        assertEquals("pattern", prefs.getString(AppConstants.prefUnlockType, ""));
        assertTrue(setPattern.isFinishing());
    }

    @Test
    public void storedPatternOpensHomeAndWrongPatternIsRefused() {
        storeUnlock("pattern");
        Confirm_Pattern_Activity confirm = startFromNavigation(Confirm_Pattern_Activity.class);
        PatternView patternView = confirm.findViewById(R.id.pl_pattern);
        // The pattern is drawn visibly unless the visibility preference says otherwise.
        assertFalse(patternView.isInStealthMode());

        confirm.onPatternDetected(WRONG_PATTERN);
        startedNothing(confirm);
        // A wrong pattern keeps the screen open and starts nothing.
        assertFalse(confirm.isFinishing());

        confirm.onPatternDetected(PATTERN);
        next(confirm, MainActivity.class);
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void hiddenPatternDrawsInStealthMode() {
        storeUnlock("pattern");
        // The value "invisible" switches the pattern view to stealth mode.
        store(AppConstants.prefPatternVisibility, "invisible");
        Confirm_Pattern_Activity confirm = startFromNavigation(Confirm_Pattern_Activity.class);
        assertTrue(((PatternView) confirm.findViewById(R.id.pl_pattern)).isInStealthMode());
    }

    @Test
    public void forgotPatternAnswerLeadsToANewPatternThatClosesOnceStored() {
        storeUnlock("pattern");
        Confirm_Pattern_Activity confirm = startFromNavigation(Confirm_Pattern_Activity.class);
        Button forgot = confirm.findViewById(R.id.pl_forget_password);
        // On the pattern screen the forgot button names the pattern, not the PIN.
        assertEquals(app.getString(R.string.strForgetPattern), forgot.getText().toString());
        forgot.performClick();
        Activity_Security_Question_Forget forget = next(confirm, Activity_Security_Question_Forget.class);
        // The upper-case answer is accepted, as the PIN flow showed.
        type(forget, R.id.editTextAnswer, "REX");
        forget.findViewById(R.id.btnSave).performClick();
        Set_Pattern_Activity setPattern = next(forget, Set_Pattern_Activity.class);

        // Reusing WRONG_PATTERN as the new pattern makes the stored SHA-1 string visibly change
        // from PATTERN's.
        List<PatternView.Cell> newPattern = WRONG_PATTERN;
        setPattern.onPatternDetected(newPattern);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        setPattern.onPatternDetected(newPattern);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        assertEquals(PatternUtils.patternToSha1String(newPattern), prefs.getString(AppConstants.prefPattern, ""));
        assertTrue(setPattern.isFinishing());
    }

    @Test
    public void recognisedFingerOpensHomeFromBothUnlockScreens() {
        // The shadow of the system FingerprintManager; one enrolled fingerprint with hardware
        // present makes fingerprint unlock available.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        store(AppConstants.prefFingerprintUnlock, "true");

        storeUnlock("pattern");
        Confirm_Pattern_Activity confirm = startFromNavigation(Confirm_Pattern_Activity.class);
        // The pattern screen records that fingerprints are supported.
        assertEquals("true", prefs.getString(AppConstants.prefFingerprintSupported, ""));
        // Reports success to the authentication the screen started, which opens home.
        fingerprints.authenticationSucceeds();
        next(confirm, MainActivity.class);

        // Overwrites the unlock type so the next start opens the PIN screen, with the fingerprint
        // prompt in its message.
        storeUnlock("pin");
        Activity_Login login = startFromNavigation(Activity_Login.class);
        assertEquals(app.getString(R.string.use_fingerprint_or_enter_pin),
                ((TextView) login.findViewById(R.id.textViewMessage)).getText().toString());
        fingerprints.authenticationSucceeds();
        next(login, MainActivity.class);
    }

    @Test
    public void fingerprintIsIgnoredWhenSwitchedOffOrMissing() {
        storeUnlock("pin");
        startFromNavigation(Activity_Login.class);
        // Without hardware the screen records fingerprints as unsupported.
        assertEquals("false", prefs.getString(AppConstants.prefFingerprintSupported, ""));

        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // Hardware and a finger are present, but the preference switches fingerprint unlock off.
        store(AppConstants.prefFingerprintUnlock, "false");
        Activity_Login login = startFromNavigation(Activity_Login.class);
        assertEquals("no fingerprint offered", app.getString(R.string.strEnterPIN),
                ((TextView) login.findViewById(R.id.textViewMessage)).getText().toString());
        // The shadow throws because no screen started an authentication, so a finger can reach no
        // listener.
        assertThrows("nothing listens for a finger", IllegalStateException.class, fingerprints::authenticationSucceeds);
    }

    /**
     * The host's camera: Robolectric's hands over no picture, this one a real JPEG; like a device's,
     * it opens once until released and takes a picture only onto a preview surface.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it outlives one camera object; the photo test resets it before starting,
         * since the class persists between tests.
         */
        static boolean open;
        @RealObject
        private Camera realCamera;

        @Implementation
        protected static Camera open(int cameraId) {
            // A second open before release fails as a device camera would.
            if (open) throw new RuntimeException("Fail to connect to camera service");
            open = true;
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        @Override
        protected void release() {
            // Releasing frees the camera for the next open.
            super.release();
            open = false;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A picture needs a preview surface to have been set first, as on a device.
            if (getPreviewDisplay() == null) throw new RuntimeException("takePicture failed");
            // A 64 by 48 landscape frame painted red, compressed as JPEG at quality 90 and handed
            // to the jpeg callback; the shutter and raw callbacks are never called.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), realCamera);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wrongPatternTakesABreakInPhotoWhileAlertsAreOn() throws Exception {
        // A front-facing camera at index 0 is the one the screen looks for.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        JpegCamera.open = false;
        // AsyncTask work runs inside execute(), so the photo is saved before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Allows the all-files access app-op for this app's uid, which the photo save under
        // .MediaVault relies on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        storeUnlock("pattern");

        Confirm_Pattern_Activity confirm = startFromNavigation(Confirm_Pattern_Activity.class);
        // The host creates the preview surface.
        SurfaceView surfaceView = confirm.findViewById(R.id.surfaceView);
        // Robolectric makes no real surface, so each registered callback is told that one was
        // created; the screen can then set its preview display.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        // A wrong pattern with alerts on takes the photo through the JpegCamera shadow.
        confirm.onPatternDetected(WRONG_PATTERN);

        File alerts = new File(Environment.getExternalStorageDirectory(), ".MediaVault/.Alerts");
        // listFiles returns null if the folder was never made, hence the not-null check before
        // counting.
        File[] photos = alerts.listFiles();
        assertNotNull(photos);
        assertEquals(1, photos.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(photos[0].toPath());
        Bitmap photo = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 64 by 48 frame comes back 48 wide, so it was rotated a quarter turn to portrait.
        assertEquals("a landscape frame is turned upright", 48, photo.getWidth());
        try (Cursor rows = new VaultDatabase(app).getAlerts()) {
            assertTrue(rows.moveToFirst());
            // Column 3 of the alert row holds the file's full path, and column 2 holds its name
            // without the leading dot.
            assertEquals(photos[0].getAbsolutePath(), rows.getString(3));
            assertEquals("." + rows.getString(2), photos[0].getName());
        }

        // With alerts switched off, another wrong pattern adds no photo.
        store(AppConstants.prefAlertOnOff, "false");
        confirm.onPatternDetected(WRONG_PATTERN);
        assertEquals(1, alerts.listFiles().length);
    }
}
