/*
 * Drives the alert screens end to end under Robolectric. Each test writes alert photos and rows,
 * opens the list through MainActivity's button and taps rows to reach the pager, then checks the
 * list, captions, share intent, deletions and database. The helpers hold the steps every test
 * repeats: alert records one alert, openAlerts and tap follow the real intents, and confirmDelete
 * presses the pager's delete and confirms it.
 */
package com.dev.mediavault.alerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Alerts;
import com.dev.mediavault.activities.Activity_Alerts_Single;
import com.dev.mediavault.activities.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.prefs.VaultDatabase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: the break-in alert list from MainActivity and the full-screen pager it opens. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private File alertsDir;
    private VaultDatabase db;

    @Before
    public void setUp() {
        // Picasso needs its provider registered before any screen loads a photo.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dev.mediavault.com.squareup.picasso");
        // AsyncTask work now runs at once on the calling thread, so anything the screens load in
        // the background is in place when setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        alertsDir = new File(Environment.getExternalStorageDirectory(), ".MediaVault/.Alerts");
        // The folder must exist before a photo is written into it, because FileOutputStream
        // creates no folders.
        alertsDir.mkdirs();
        db = new VaultDatabase(RuntimeEnvironment.getApplication());
    }

    /** Records an alert as Confirm_Pattern_Activity does: a photo named "." + stamp and its row. */
    private File alert(String stamp) throws Exception {
        File photo = new File(alertsDir, "." + stamp);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is a real 8-by-8 JPEG, so it decodes when a screen loads it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, out);
        }
        // The row stores the raw stamp, and the screens format it for display, as the caption
        // assertions show.
        db.insertAlert("Media Vault", stamp, photo.getAbsolutePath());
        return photo;
    }

    private Activity_Alerts openAlerts() {
        // Starting from MainActivity's button checks that entry's wiring, and the list is built
        // with the very intent the button started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonAlerts).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Alerts.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_Alerts.class, next).setup().get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView1);
    }

    private static String rowText(ListView list, int position) {
        // The row view comes fresh from the adapter rather than from the screen, so its text can
        // be read even though the list was never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView7)).getText().toString();
    }

    private static Activity_Alerts_Single tap(Activity_Alerts alerts, int position) {
        ListView list = list(alerts);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent next = shadowOf(alerts).getNextStartedActivity();
        assertEquals(Activity_Alerts_Single.class.getName(), next.getComponent().getClassName());
        // The pager is built from the intent the click produced, so whatever the click put in it
        // reaches the pager.
        return Robolectric.buildActivity(Activity_Alerts_Single.class, next).setup().get();
    }

    private static void confirmDelete(Activity_Alerts_Single single) {
        single.findViewById(R.id.layDeleteImage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the confirmation posted, so the caller's assertions
        // see the finished delete.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void job20_listsPhotosWithTheirTimeAndClearsAll() throws Exception {
        File photo = alert("15-03-2024_143012");
        Activity_Alerts alerts = openAlerts();

        assertEquals(1, list(alerts).getAdapter().getCount());
        // The screen formats the stamp with a 12-hour clock and its AM/PM marker.
        assertEquals("15/03/2024 02:30:12 PM", rowText(list(alerts), 0));
        assertEquals(View.GONE, alerts.findViewById(R.id.layNoPhoto).getVisibility());

        shadowOf(alerts).clickMenuItem(R.id.deleteAll);
        // The clear-all dialog is an AppCompat AlertDialog, so it is read from ShadowDialog and
        // cast. The pager's delete dialog is instead returned by ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Clear-all must remove the photo file as well as the row, then switch the screen to its
        // empty state.
        assertFalse(photo.exists());
        assertEquals(0, db.getAlerts().getCount());
        assertEquals(0, list(alerts).getAdapter().getCount());
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void job21_opensTheTappedAlertSharesAndDeletesIt() throws Exception {
        alert("01-02-2024_090000");
        alert("02-02-2024_100000");
        Activity_Alerts_Single single = tap(openAlerts(), 0);

        ViewPager pager = single.findViewById(R.id.viewpager);
        TextView caption = single.findViewById(R.id.textViewText);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("This person snooped on your Media Vault 01/02/2024 09:00:00 AM", caption.getText().toString());

        single.findViewById(R.id.layShareImage).performClick();
        Intent chooser = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri copy = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's authority is MediaStore's, so what is shared is a media-store copy, not the
        // hidden photo itself.
        assertEquals("media", copy.getAuthority());

        confirmDelete(single);
        // After page 0 of 2 is deleted, the pager stays open with one page, and the database keeps
        // only the second alert's row.
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(single.isFinishing());
        // The caption tells of the alert now shown in the deleted one's place.
        assertEquals("This person snooped on your Media Vault 02/02/2024 10:00:00 AM", caption.getText().toString());
        android.database.Cursor rows = db.getAlerts();
        assertTrue(rows.moveToFirst());
        assertEquals("02-02-2024_100000", rows.getString(rows.getColumnIndexOrThrow("AlertDateTime")));
        assertEquals(1, rows.getCount());
    }

    @Test
    public void deletingTheLastPageShowsTheOneBeforeIt() throws Exception {
        alert("01-02-2024_090000");
        alert("02-02-2024_100000");
        Activity_Alerts_Single single = tap(openAlerts(), 1);

        // Deleting the second of two pages falls back to the first. Deleting that one too leaves
        // nothing, so the screen finishes and the table is empty.
        confirmDelete(single);
        TextView caption = single.findViewById(R.id.textViewText);
        assertEquals("This person snooped on your Media Vault 01/02/2024 09:00:00 AM", caption.getText().toString());
        confirmDelete(single);
        assertTrue(single.isFinishing());
        assertEquals(0, db.getAlerts().getCount());
    }

    @Test
    public void rowsWhosePhotoIsGoneAreSkippedInBothScreensAlike() throws Exception {
        alert("01-02-2024_090000");
        // The middle alert keeps its row but loses its photo, so of three rows only the first and
        // third are shown.
        assertTrue(alert("02-02-2024_100000").delete());
        alert("03-02-2024_110000");
        Activity_Alerts alerts = openAlerts();

        assertEquals(2, list(alerts).getAdapter().getCount());
        assertEquals("03/02/2024 11:00:00 AM", rowText(list(alerts), 1));
        // List position 1 is the third row, and the pager opens on that same alert. This holds
        // only because both screens skip the photo-less row in the same way.
        TextView info = tap(alerts, 1).findViewById(R.id.textViewText);
        assertEquals("This person snooped on your Media Vault 03/02/2024 11:00:00 AM", info.getText().toString());
    }

    @Test
    public void withNoPhotoLeftTheListIsEmptyAndClearAllFindsNothing() throws Exception {
        // A row whose photo is gone counts as no alert: the list is empty, and clear-all shows a
        // toast instead of a confirmation.
        assertTrue(alert("01-02-2024_090000").delete());
        Activity_Alerts alerts = openAlerts();

        assertEquals(0, list(alerts).getAdapter().getCount());
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.layNoPhoto).getVisibility());
        shadowOf(alerts).clickMenuItem(R.id.deleteAll);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("No alerts found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheLastAlertClosesThePager() throws Exception {
        alert("01-02-2024_090000");
        Activity_Alerts_Single single = tap(openAlerts(), 0);

        // With a single alert, deleting it both empties the table and finishes the pager.
        confirmDelete(single);
        assertTrue(single.isFinishing());
        assertEquals(0, db.getAlerts().getCount());
    }
}
