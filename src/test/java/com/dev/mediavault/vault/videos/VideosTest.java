/*
 * Robolectric tests for the videos side of the vault: hiding gallery videos, one gallery video at
 * a time, and handling hidden videos. setUp makes the vault folder and a VaultDatabase.
 * addGalleryVideo puts real files behind MediaStore rows, while addHiddenVideo plants a vault file
 * plus its row without ever creating the original. Gallery screens are built straight from
 * FOLDER_NAME and FOLDER_PATH extras, and the hidden screen is built from the intent FromHome
 * returns. Checks read files, vault rows as "old -> new" strings in cursor order, adapter counts
 * and the activities' public fields such as folderPaths and selectedPaths.
 */
package com.dev.mediavault.vault.videos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.vault.FromHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 15-17: hide gallery videos into a vault folder, one gallery video, the hidden videos. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    /**
     * Used both as the FOLDER_NAME extra and as the folder every planted or hidden row belongs to.
     */
    static final String FOLDER = "My Videos";
    File vaultDir;
    VaultDatabase db;

    @Before
    public void setUp() {
        Host.prepare();
        // AsyncTasks run their background step at once; their results arrive when the looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the vault folder that the unlock screen creates
        vaultDir = new File(Environment.getExternalStorageDirectory(), AppConstants.vaultDirName + "/"
                + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix);
        // The assertion needs the vault folder to be absent when each test starts, and leaves it
        // present for hiding and planting.
        assertTrue(vaultDir.mkdirs());
        db = new VaultDatabase(RuntimeEnvironment.getApplication());
    }

    /** Inserts a Movies video row into MediaStore and writes the file it names. */
    static File addGalleryVideo(String name, long modified) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        // All gallery videos go in Movies/, so the device-folder list has a single entry.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The modified time sets newest-first order in the video grid.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds its own name's bytes, which lets tests tell the files apart.
            out.write(name.getBytes());
        }
        return file;
    }

    /** A video already in the vault: its file under the vault folder and its row. */
    File addHiddenVideo(File original) throws IOException {
        // The vault name is the original name without ".mp4", e.g. clip.mp4 → <vaultDir>/clip. The
        // original itself is only recorded in the row, never created.
        File hidden = new File(vaultDir, original.getName().replace(".mp4", ""));
        Files.write(hidden.toPath(), original.getName().getBytes());
        db.insertHiddenFile(original.getPath(), hidden.getPath(), FOLDER, AppConstants.videosFolderName);
        return hidden;
    }

    /** Rows of the vault folder as [old path, new path] pairs. */
    List<String> hiddenRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.getHiddenFilesInFolder(FOLDER, AppConstants.videosFolderName)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName")) + " -> "
                        + c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName")));
            }
        }
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the screen from the intent the previous one started, after checking its class, then
     * idles so the loaded data reaches the adapter.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Home → the vault → its Videos tab → the folder. */
    static ActivityController<Activity_Videos_Hidden> hiddenScreen() {
        Intent intent = FromHome.folder(1, FOLDER);
        assertEquals(Activity_Videos_Hidden.class.getName(), intent.getComponent().getClassName());
        ActivityController<Activity_Videos_Hidden> controller = Robolectric.buildActivity(Activity_Videos_Hidden.class, intent).setup();
        idle();
        return controller;
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridView1);
    }

    /** A finger held on a cell of the grid until the long press fires, then lifted. */
    static void longPress(GridView grid, int position) {
        // getChildAt(position) assumes the grid starts at its first item, which holds for these
        // short lists.
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting twice the long-press timeout lets the long-press callback fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void confirmDialog() {
        // Idling first lets the dialog appear if it is opened from a posted step; idling after
        // lets the delete's result arrive.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void job15_hidesSelectedGalleryVideosIntoTheVaultFolder() throws IOException {
        File older = addGalleryVideo("older.mp4", 100);
        File newer = addGalleryVideo("newer.mp4", 200);
        ActivityController<Activity_Videos_Hidden> hidden = hiddenScreen();
        assertEquals(0, grid(hidden.get()).getAdapter().getCount());

        hidden.get().findViewById(R.id.fab).performClick();
        Activity_Videos_Gallery_Folders folders = next(hidden.get(), Activity_Videos_Gallery_Folders.class);
        // Both videos sit in Movies, so there is one folder, whose path and count "2" are read
        // from the activity.
        assertEquals(1, grid(folders).getAdapter().getCount());
        assertEquals(newer.getParent(), folders.folderPaths.get(0));
        assertEquals("2", folders.countItemsInFolder(newer.getParent()));

        // A null view is enough because only the position reaches the click listener.
        grid(folders).performItemClick(null, 0, 0);
        Activity_Videos_Gallery_Videos videos = next(folders, Activity_Videos_Gallery_Videos.class);
        assertEquals(2, grid(videos).getAdapter().getCount());
        shadowOf(videos).clickMenuItem(R.id.action_edit);
        // Position 1 is the older video, since the newest comes first.
        grid(videos).performItemClick(null, 1, 1);  // newest first: the older video
        videos.findViewById(R.id.layHide).performClick();
        idle();

        File inVault = new File(vaultDir, older.getName().replace(".mp4", ""));
        assertFalse(older.exists());
        assertTrue(inVault.exists());
        assertTrue(newer.exists());
        // Exactly one row, mapping the older video's path to <vaultDir>/older; the newer video
        // stays in place.
        assertEquals(List.of(older.getPath() + " -> " + inVault.getPath()), hiddenRows());

        // Pausing and resuming makes the hidden screen read the folder again, now with one item.
        hidden.pause().resume();
        idle();
        assertEquals(1, grid(hidden.get()).getAdapter().getCount());
    }

    @Test
    public void job16_sharesAndHidesOneGalleryVideo() throws IOException {
        File video = addGalleryVideo("clip.mp4", 100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", video.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        grid(videos).performItemClick(null, 0, 0);
        Activity_Videos_Gallery_Videos_Single single = next(videos, Activity_Videos_Gallery_Videos_Single.class);

        // linearLayout2 shares the shown video as a one-item SEND_MULTIPLE with type video/mp4.
        single.findViewById(R.id.linearLayout2).performClick();
        Intent share = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // linearLayout1 hides the shown video and then finishes the screen.
        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        File inVault = new File(vaultDir, video.getName().replace(".mp4", ""));
        assertFalse(video.exists());
        assertTrue(inVault.exists());
        assertEquals(List.of(video.getPath() + " -> " + inVault.getPath()), hiddenRows());
        assertTrue(single.isFinishing());
    }

    @Test
    public void hidingSelectedVideosWhoseNameIsInTheVaultKeepsBoth() throws IOException {
        File video = addGalleryVideo("clip.mp4", 100);
        // A planted video from DCIM/clip.mp4 already holds <vaultDir>/clip, so the new one must go
        // elsewhere.
        File earlier = addHiddenVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/" + video.getName()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", video.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        shadowOf(videos).clickMenuItem(R.id.action_edit);
        grid(videos).performItemClick(null, 0, 0);
        videos.findViewById(R.id.layHide).performClick();
        idle();

        // The clashing name gets "_1" appended, and its row comes second after the planted one.
        File second = new File(vaultDir, earlier.getName() + "_1");
        assertEquals(video.getPath() + " -> " + second.getPath(), hiddenRows().get(1));
        assertTrue(earlier.exists());
        assertTrue(second.exists());
    }

    @Test
    public void hidingAVideoWhoseNameIsInTheVaultKeepsBoth() throws IOException {
        File video = addGalleryVideo("clip.mp4", 100);
        File earlierOriginal = new File(Environment.getExternalStorageDirectory(), "DCIM/" + video.getName());
        // Same clash as above, but hidden from the single screen, so the whole row list is
        // compared.
        File earlier = addHiddenVideo(earlierOriginal);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", video.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        grid(videos).performItemClick(null, 0, 0);
        next(videos, Activity_Videos_Gallery_Videos_Single.class).findViewById(R.id.linearLayout1).performClick();
        idle();

        File second = new File(vaultDir, earlier.getName() + "_1");
        assertEquals(List.of(earlierOriginal.getPath() + " -> " + earlier.getPath(), video.getPath() + " -> " + second.getPath()), hiddenRows());
        assertTrue(earlier.exists());
        assertTrue(second.exists());
    }

    @Test
    public void longPressStartsSelectionWithThePressedVideoSelected() throws IOException {
        // The hidden row's vault path is what the hidden grid's selection holds, while the gallery
        // grid's selection holds the original path.
        File hiddenFile = addHiddenVideo(new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4"));
        File video = addGalleryVideo("clip.mp4", 100);
        ActivityController<Activity_Videos_Hidden> hidden = hiddenScreen();
        longPress(grid(hidden.get()), 0);
        assertEquals(List.of(hiddenFile.getPath()), hidden.get().selectedPaths);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", video.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        longPress(grid(videos), 0);
        assertEquals(List.of(video.getPath()), videos.selectedPaths);
    }

    @Test
    public void job17_unhidesOneHiddenVideoAndDeletesAnotherFromItsOwnScreen() throws IOException {
        File firstOriginal = new File(Environment.getExternalStorageDirectory(), "Movies/first.mp4");
        File secondOriginal = new File(Environment.getExternalStorageDirectory(), "Movies/second.mp4");
        File first = addHiddenVideo(firstOriginal);
        File second = addHiddenVideo(secondOriginal);
        ActivityController<Activity_Videos_Hidden> hidden = hiddenScreen();
        assertEquals(2, grid(hidden.get()).getAdapter().getCount());

        // Selection mode, then item 0 (first); Share builds a video/mp4 stream list before Hide
        // unhides the same selection.
        shadowOf(hidden.get()).clickMenuItem(R.id.action_edit);
        grid(hidden.get()).performItemClick(null, 0, 0);
        hidden.get().findViewById(R.id.layShare).performClick();
        Intent share = shadowOf(hidden.get()).getNextStartedActivity();
        assertEquals("video/mp4", share.getType());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        hidden.get().findViewById(R.id.layHide).performClick();
        idle();
        // Unhiding moves the vault file back to its original path, leaving one item in the grid.
        assertTrue(firstOriginal.exists());
        assertFalse(first.exists());
        assertEquals(1, grid(hidden.get()).getAdapter().getCount());

        grid(hidden.get()).performItemClick(null, 0, 0);
        Activity_Videos_Hidden_Single single = next(hidden.get(), Activity_Videos_Hidden_Single.class);
        // linearLayout3 on the hidden single screen deletes after confirmation. secondOriginal
        // never existed, so its absence shows the delete restores nothing.
        single.findViewById(R.id.linearLayout3).performClick();
        confirmDialog();
        assertFalse(second.exists());
        assertFalse(secondOriginal.exists());
        assertEquals(List.of(), hiddenRows());
        assertTrue(single.isFinishing());
    }

    @Test
    public void unhideRecreatesTheOriginalFolderAndDropsTheRow() throws IOException {
        // Removed/Trip does not exist, so unhiding must make the folders before moving the file
        // back; the restored bytes are the name written by addHiddenVideo.
        File original = new File(Environment.getExternalStorageDirectory(), "Removed/Trip/trip.mp4");
        File hiddenFile = addHiddenVideo(original);
        ActivityController<Activity_Videos_Hidden> hidden = hiddenScreen();
        grid(hidden.get()).performItemClick(null, 0, 0);
        Activity_Videos_Hidden_Single single = next(hidden.get(), Activity_Videos_Hidden_Single.class);

        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertArrayEquals("trip.mp4".getBytes(), Files.readAllBytes(original.toPath()));
        assertFalse(hiddenFile.exists());
        assertEquals(List.of(), hiddenRows());
        assertTrue(single.isFinishing());
    }

    @Test
    public void deletingAllHiddenVideosRemovesTheirFilesAndRows() throws IOException {
        File first = addHiddenVideo(new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4"));
        File second = addHiddenVideo(new File(Environment.getExternalStorageDirectory(), "Movies/b.mp4"));
        ActivityController<Activity_Videos_Hidden> hidden = hiddenScreen();
        shadowOf(hidden.get()).clickMenuItem(R.id.action_edit);
        // Select all plus Delete removes every vault file and row once confirmed.
        hidden.get().findViewById(R.id.imageViewSelectAll).performClick();
        hidden.get().findViewById(R.id.layDelete).performClick();
        confirmDialog();

        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(List.of(), hiddenRows());
        assertEquals(0, grid(hidden.get()).getAdapter().getCount());
    }

    @Test
    public void deletingAGalleryVideoRemovesItsFileAndRescansItWithoutAVaultRow() throws IOException {
        File kept = addGalleryVideo("kept.mp4", 100);
        File deleted = addGalleryVideo("deleted.mp4", 200);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", kept.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        shadowOf(videos).clickMenuItem(R.id.action_edit);
        // Position 0 is deleted.mp4, the newer video.
        grid(videos).performItemClick(null, 0, 0);
        videos.findViewById(R.id.layDelete).performClick();
        confirmDialog();

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        // The deleted path is handed to the media scanner so MediaStore can drop it, and no vault
        // row is made.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(deleted.getPath()));
        assertEquals(1, grid(videos).getAdapter().getCount());
        assertEquals(List.of(), hiddenRows());
    }

    @Test
    public void aFailedDeleteOnTheSdCardWithNoTreeGrantIsReportedNotCrashed() throws IOException {
        File video = addGalleryVideo("card.mp4", 100);
        // the folder is on the removable card, and no document tree has been granted yet
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.prefsName, 0).edit()
                .putString(AppConstants.prefIntStorageName, "/storage/emulated/0")
                .putString(AppConstants.prefExtStorageName, Environment.getExternalStorageDirectory().getPath()).apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Videos_Gallery_Videos.class)
                .putExtra("FOLDER_NAME", FOLDER).putExtra("FOLDER_PATH", video.getParent());
        Activity_Videos_Gallery_Videos videos = Robolectric.buildActivity(Activity_Videos_Gallery_Videos.class, intent).setup().get();
        idle();
        assertTrue(video.delete());  // gone from the card while MediaStore still lists it, so a plain delete fails
        shadowOf(videos).clickMenuItem(R.id.action_edit);
        grid(videos).performItemClick(null, 0, 0);
        videos.findViewById(R.id.layDelete).performClick();
        confirmDialog();

        // The failure ends in a toast, and the grid still lists the video.
        assertEquals("Unable to delete", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(videos).getAdapter().getCount());
    }
}
