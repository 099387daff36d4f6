/*
 * Robolectric tests for the images side of the vault. Each test seeds MediaStore with three
 * images, two in DCIM/Camera and one in Pictures, each with its own modified time, and writes
 * their files. It then walks hidden folder → device folders → folder images → single screens,
 * hiding, unhiding and deleting. Robolectric records but does not launch started activities, so
 * next() builds each screen from the intent the previous one started and idles the looper for its
 * loaded data. Results are checked against files on storage, against the vault rows read back by
 * rows(), and against adapter counts.
 */
package com.dev.mediavault.vault.images;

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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Alerts;
import com.dev.mediavault.activities.MainActivity;
import com.dev.mediavault.vault.FromHome;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImagesVaultTest {

    /**
     * vault is the folder hidden images go to; a and b are the two Camera images, which most tests
     * move in and out.
     */
    private File vault, a, b;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Background work runs at execute(); its results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File ext = Environment.getExternalStorageDirectory();
        // Where Activity_Vault makes its folder of hidden files.
        vault = new File(ext, AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix);
        // Modified times 1000, 3000 and 2000 fix the newest-first order: b before a inside Camera,
        // and Camera (newest 3000) before Pictures (2000) among folders.
        a = image("DCIM/Camera/", "a.jpg", 1000);
        b = image("DCIM/Camera/", "b.jpg", 3000);
        image("Pictures/", "c.png", 2000);
    }

    @After
    public void tearDown() {
        // Resets the executor because folderTileOpensItsFolderWhileARescanRuns swaps it for a
        // queue.
        ShadowPausedAsyncTask.reset();
    }

    /** Adds a MediaStore row (the provider picks its _data path) and writes the image file there. */
    private static File image(String folder, String name, long modified) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider chooses the file path; the inserted row is queried back to read its DATA
        // column.
        Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v), null, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        c.close();
        // The chosen path's folders may not exist yet, so they are made before the file is
        // written.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Eight bytes make the original distinguishable from the one-byte files planted in the
            // vault by the name-clash test.
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        }
        return f;
    }

    /** Where the vault keeps an image: its name without the extension. */
    private File inVault(File image) {
        // Strips the last extension, e.g. a.jpg → <vault>/a; the test names all contain a dot,
        // which substring needs.
        return new File(vault, image.getName().substring(0, image.getName().lastIndexOf('.')));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the screen class of the last started intent, then builds and sets up that activity
     * with the same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** Home → the vault → its Images tab → "My Images". */
    private static Activity_Images_Hidden hiddenFolder() {
        // FromHome.folder(0, ...) gives the intent that tab 0's "My Images" row starts; the test
        // builds the activity from it itself.
        Intent intent = FromHome.folder(0, "My Images");
        assertEquals(Activity_Images_Hidden.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_Images_Hidden.class, intent).setup().get();
    }

    /** Hidden rows of "My Images": HiddenFilesOldName -> HiddenFilesNewName. */
    private static java.util.Map<String, String> rows() {
        // A TreeMap keyed by original path gives a stable order and lets tests look up where a
        // given image went.
        java.util.Map<String, String> m = new java.util.TreeMap<>();
        Cursor c = new VaultDatabase(RuntimeEnvironment.getApplication()).getHiddenFilesInFolder("My Images", AppConstants.imagesFolderName);
        while (c.moveToNext())
            m.put(c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName")), c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName")));
        c.close();
        return m;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridView1);
    }

    private static void clickItem(Activity a, int position) {
        GridView g = grid(a);
        // The row view passed to performItemClick is freshly built by the adapter, which the click
        // listener receives.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, 0);
        idle();
    }

    /** A finger held on a grid item past the long-press timeout, then lifted. */
    private static void longPress(Activity a, int position) {
        GridView g = grid(a);
        // getChildAt counts from the first visible item, so the position is shifted by
        // getFirstVisiblePosition.
        View item = g.getChildAt(position - g.getFirstVisiblePosition());
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock past twice the long-press timeout lets the pending long-press
        // callback fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        g.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String selectCount(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewSelectImages)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the gallery from a vault folder and the device folder at the given row. */
    private Activity_Images_Gallery_Images galleryFolder(Activity_Images_Hidden hidden, int row) {
        hidden.findViewById(R.id.fab).performClick();
        Activity_Images_Gallery_Folders folders = next(hidden, Activity_Images_Gallery_Folders.class);
        GridView g = grid(folders);
        g.getAdapter().getView(row, null, g).performClick();
        return next(folders, Activity_Images_Gallery_Images.class);
    }

    /** Selection mode, select all, hide: the rows go in newest first (b, then a). */
    private static void hideAll(Activity_Images_Gallery_Images gallery) {
        // action_edit turns on selection mode, which Select all and Hide need.
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        gallery.findViewById(R.id.imageViewSelectAll).performClick();
        gallery.findViewById(R.id.layHide).performClick();
        idle();
    }

    // Job 12: vault folder -> + -> device folders -> images -> select all -> hide.
    @Test
    public void hidesSelectedGalleryImagesIntoTheVaultFolder() {
        Activity_Images_Hidden hidden = hiddenFolder();
        // An empty vault folder shows the no-photo layout.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
        Activity_Images_Gallery_Images gallery = galleryFolder(hidden, 0);
        // Camera holds a and b; c in Pictures is not part of row 0.
        assertEquals(2, grid(gallery).getAdapter().getCount());

        hideAll(gallery);

        // Each file leaves its place for the vault (name without extension) and gets a row.
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(inVault(a).isFile());
        // Each row maps the original path to the vault path, here <vault>/b.
        assertEquals(inVault(b).getAbsolutePath(), rows().get(b.getAbsolutePath()));
        assertEquals(2, rows().size());
        // The gallery screen finishes after hiding.
        assertTrue(gallery.isFinishing());

        // Back in the vault folder, both are listed.
        Activity_Images_Hidden again = hiddenFolder();
        assertEquals(2, grid(again).getAdapter().getCount());
        assertEquals(View.GONE, again.findViewById(R.id.layNoPhoto).getVisibility());
    }

    // A long press starts selection with the pressed image selected: hide then moves that one.
    @Test
    public void longPressInTheGallerySelectsTheImage() {
        Activity_Images_Gallery_Images gallery = galleryFolder(hiddenFolder(), 0);
        longPress(gallery, 0); // b
        // The title counts selected over total: one of the two Camera images.
        assertEquals("Select Images (1/2)", selectCount(gallery));
        gallery.findViewById(R.id.layHide).performClick();
        idle();
        assertTrue(inVault(b).isFile());
        // Only the pressed image moved; a stays where it was.
        assertTrue(a.isFile());
    }

    // Break-in alerts keep an ad visit counter: an images folder opens after them all the same.
    @Test
    public void imagesFolderOpensAfterTheAlertsScreen() {
        // Goes home → alerts → back before opening an images folder, which must still show its
        // empty layout.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonAlerts).performClick();
        next(main, Activity_Alerts.class).finish();
        assertEquals(View.VISIBLE, hiddenFolder().findViewById(R.id.layNoPhoto).getVisibility());
    }

    // The device's pictures are grouped by their direct folder, newest first, with counts.
    @Test
    public void galleryGroupsPicturesByFolderWithCounts() throws Exception {
        // d sits in a subfolder of Camera, so it forms its own "old" tile instead of adding to
        // Camera's count.
        image("DCIM/Camera/old/", "d.jpg", 500);
        Activity_Images_Hidden hidden = hiddenFolder();
        hidden.findViewById(R.id.fab).performClick();
        Activity_Images_Gallery_Folders folders = next(hidden, Activity_Images_Gallery_Folders.class);
        GridView g = grid(folders);
        assertEquals(3, g.getAdapter().getCount());
        // Tile order follows each folder's newest image: Camera 3000, Pictures 2000, old 500; the
        // counts are Camera's a and b, Pictures' c and old's d.
        String[] expected = {"Camera", "2", "Pictures", "1", "old", "1"};
        for (int i = 0; i < 3; i++) {
            View tile = g.getAdapter().getView(i, null, g);
            assertEquals(expected[2 * i], ((TextView) tile.findViewById(R.id.textViewFolderName)).getText().toString());
            assertEquals(expected[2 * i + 1], ((TextView) tile.findViewById(R.id.textViewFolderItemCount)).getText().toString());
        }
        assertEquals(View.GONE, folders.findViewById(R.id.layNoPhoto).getVisibility());
    }

    // Job 12: back on the device folders, a tile tapped while the rescan runs opens the folder it shows.
    @Test
    public void folderTileOpensItsFolderWhileARescanRuns() throws Exception {
        Activity_Images_Hidden hidden = hiddenFolder();
        hidden.findViewById(R.id.fab).performClick();
        // A controller is kept so the test can pause and resume the screen to start a rescan.
        ActivityController<Activity_Images_Gallery_Folders> folders =
                Robolectric.buildActivity(Activity_Images_Gallery_Folders.class, shadowOf(hidden).getNextStartedActivity()).setup();
        idle();
        image("DCIM/New/", "d.jpg", 5000); // taken while the screen is away: its folder comes first
        java.util.List<Runnable> scans = new java.util.ArrayList<>();
        // From here AsyncTask bodies are queued instead of run, so the test decides when the
        // rescan happens.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        folders.pause().resume();
        // After the rescan New (5000) comes first and Pictures moves to index 2, but the grid
        // still shows the old list with Pictures at index 1. A tile that took its folder from the
        // new list would open Camera.
        scans.get(0).run(); // the scan is done, its result not yet shown
        grid(folders.get()).getChildAt(1).performClick(); // Pictures
        assertTrue(shadowOf(folders.get()).getNextStartedActivity().getStringExtra("FOLDER_PATH").endsWith("/Pictures"));
        // Delivering the result updates the grid to New, Camera and Pictures.
        idle();
        assertEquals(3, grid(folders.get()).getAdapter().getCount());
    }

    // Job 13: one gallery image: hide the one shown, then delete the next.
    @Test
    public void singleGalleryImageHidesAndDeletes() {
        Activity_Images_Gallery_Images gallery = galleryFolder(hiddenFolder(), 0);
        // Position 0 is b, the newest image.
        clickItem(gallery, 0); // newest first: b.jpg
        Activity_Images_Gallery_Images_Single single = next(gallery, Activity_Images_Gallery_Images_Single.class);
        ViewPager pager = single.findViewById(R.id.viewpager);
        // The pager holds both Camera images.
        assertEquals(2, pager.getAdapter().getCount());

        // linearLayout1 hides the image shown; the pager drops it and one row is added.
        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertFalse(b.exists());
        assertTrue(inVault(b).isFile());
        assertEquals(1, rows().size());
        assertEquals(1, pager.getAdapter().getCount());

        // linearLayout3 deletes the image now shown (a) after the confirm dialog; delete adds no
        // row, and the screen finishes once nothing is left.
        single.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(a.exists());
        assertEquals(1, rows().size());
        assertTrue(single.isFinishing());
    }

    // A name already in the vault gets a number, on the single screen and in the grid: the
    // images hidden before under those names stay.
    @Test
    public void hidingImagesWhoseNamesAreInTheVaultKeepsBoth() throws Exception {
        Activity_Images_Gallery_Images gallery = galleryFolder(hiddenFolder(), 0);
        // Plants one-byte files at <vault>/a and <vault>/b before hiding, so both names are
        // already taken.
        for (File f : new File[]{a, b}) {
            try (FileOutputStream out = new FileOutputStream(inVault(f))) {
                out.write(9);
            }
        }
        // b is hidden from the single screen, then a from the grid of a reopened gallery, which
        // covers both paths.
        clickItem(gallery, 0); // newest first: b.jpg
        next(gallery, Activity_Images_Gallery_Images_Single.class).findViewById(R.id.linearLayout1).performClick();
        idle();
        hideAll(galleryFolder(hiddenFolder(), 0));
        for (File f : new File[]{a, b}) {
            // The planted files keep their one byte, and each new row points at the name with "_1"
            // appended.
            assertEquals(1, inVault(f).length());
            assertEquals(inVault(f).getPath() + "_1", rows().get(f.getAbsolutePath()));
        }
    }

    // Job 14: hidden grid: unhide one back to its place, delete the other.
    @Test
    public void hiddenGridUnhidesAndDeletes() {
        // Both images are hidden first; that empties DCIM/Camera, which is why the next delete
        // succeeds.
        hideAll(galleryFolder(hiddenFolder(), 0));
        // The place it came from is gone meanwhile: unhide makes it again.
        assertTrue(a.getParentFile().delete());

        Activity_Images_Hidden hidden = hiddenFolder();
        // In the vault folder the hide button reads "Unhide".
        assertEquals("Unhide", ((TextView) hidden.findViewById(R.id.textViewHide)).getText().toString());
        shadowOf(hidden).clickMenuItem(R.id.action_edit);
        // Position 0 is b, the first row inserted because hiding runs newest first.
        clickItem(hidden, 0); // b
        hidden.findViewById(R.id.layHide).performClick();
        idle();
        // Unhide moves b back to its old path, making DCIM/Camera again, and drops its row.
        assertTrue(b.isFile());
        assertFalse(inVault(b).exists());
        assertEquals(1, rows().size());
        assertEquals(1, grid(hidden).getAdapter().getCount());

        shadowOf(hidden).clickMenuItem(R.id.action_edit);
        // After b's removal a is the only item, at position 0.
        clickItem(hidden, 0); // a
        hidden.findViewById(R.id.layDelete).performClick();
        confirm();
        assertFalse(inVault(a).exists());
        assertTrue(rows().isEmpty());
        // With no rows left the no-photo layout comes back.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.layNoPhoto).getVisibility());
    }

    // Job 14: a long press in the hidden grid selects the image pressed.
    @Test
    public void longPressInTheHiddenGridSelectsTheImage() {
        hideAll(galleryFolder(hiddenFolder(), 0));
        Activity_Images_Hidden hidden = hiddenFolder();
        idle();
        // Position 1 is a; the title then reads one of two selected.
        longPress(hidden, 1);
        assertEquals("Select Images (1/2)", selectCount(hidden));
    }

    // Job 14: Activity_Images_Hidden_Single unhides the image shown, then deletes the next.
    @Test
    public void hiddenSingleUnhidesAndDeletes() {
        hideAll(galleryFolder(hiddenFolder(), 0));

        Activity_Images_Hidden hidden = hiddenFolder();
        // Position 1 is a; the single screen's title shows its vault name, the file name without
        // extension.
        clickItem(hidden, 1); // a
        Activity_Images_Hidden_Single single = next(hidden, Activity_Images_Hidden_Single.class);
        assertEquals(2, ((ViewPager) single.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(inVault(a).getName(), ((TextView) single.findViewById(R.id.textView2)).getText().toString());

        // Unhiding the shown image restores a and removes its vault file and row.
        single.findViewById(R.id.linearLayout1).performClick();
        idle();
        assertTrue(a.isFile());
        assertFalse(inVault(a).exists());
        assertEquals(1, rows().size());

        // Deleting the next one (b) after confirmation empties the folder and finishes the screen.
        single.findViewById(R.id.linearLayout3).performClick();
        confirm();
        assertFalse(inVault(b).exists());
        assertTrue(rows().isEmpty());
        assertTrue(single.isFinishing());
    }
}
