/*
 * Drives the vault's file folder screen and the storage picker under Robolectric the way a user
 * would, checking the disk, the vault database rows and the folder list after each step. setUp
 * builds a small tree on external storage, registers the app's FileProvider and opens the folder
 * screen from the intent the home path produces. The tests then reach the picker through the +
 * button, select files, and hide, open, delete or share them. The private helpers wrap each step:
 * openPicker builds the picker from the intent the folder screen started, and hideFrom runs a
 * whole hide and then pauses and resumes the folder so it reloads. Most actions finish only after
 * idle() runs the main looper, because AsyncTask results and dialog work arrive as posted
 * messages.
 */
package com.dev.mediavault.files;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.vault.FromHome;
import com.dev.mediavault.vault.files.Activity_File_Hidden;
import com.dev.mediavault.vault.files.Activity_File_Picker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.VaultDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18 and 19: a file folder of the vault (opened as the folder list opens it) → + → the
 * storage picker → hide; then the hidden files: open, unhide, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The vault folder name in the opening intent; the picker must carry it back as FOLDER_NAME,
     * and rows() queries the database by it.
     */
    private static final String FOLDER = "My Files";
    /**
     * Test application used for database and content resolver access.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller rather than an activity so tests can pause and resume the folder
     * screen, which makes it list the vault again.
     */
    private ActivityController<Activity_File_Hidden> folder;
    /**
     * docs holds a.txt, photo.jpg and the Sub folder, sub holds b.pdf, and vault is the directory
     * that hidden files are moved into.
     */
    private File docs, sub, vault;

    @Before
    public void setUp() throws Exception {
        // Runs before the provider and the first activity are built, so both see the prepared
        // host.
        Host.prepare();
        // The app's FileProvider as the manifest declares it. It keeps its roots in a static cache,
        // and each test here has its own external storage folder: start the cache empty.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Creates the provider from the ProviderInfo that the manifest declares for this
        // authority, metadata included, so open() and described() can resolve content URIs it
        // issues.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.dev.mediavault.provider", PackageManager.GET_META_DATA));
        // AsyncTask work runs at execute(); its results are delivered by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test gets its own external storage root, so the tree below is rebuilt fresh every
        // time.
        File root = Environment.getExternalStorageDirectory();
        docs = new File(root, "Docs");
        sub = new File(docs, "Sub");
        // mkdirs makes Docs and Sub in one call; the assertion stops the test early if the tree
        // cannot be made.
        assertTrue(sub.mkdirs());
        write(new File(docs, "a.txt"), "alpha");
        write(new File(docs, "photo.jpg"), "not a real picture");
        write(new File(sub, "b.pdf"), "beta");
        // Where the vault screen makes its folder of hidden files.
        vault = new File(root, ".MediaVault/.mediavault_DoNotDelete/.file");

        // Home → the vault → its Files tab → the folder, made there first.
        Intent intent = FromHome.folder(2, FOLDER);
        // Confirms the home path lands on the folder screen itself before it is built from that
        // same intent.
        assertEquals(Activity_File_Hidden.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so views such as the +
        // button exist for the tests.
        folder = Robolectric.buildActivity(Activity_File_Hidden.class, intent).setup();
    }

    @Test
    public void job18_browseStorageAndHideSelectedFiles() {
        // The + button stands at the bottom of the folder screen while no ad shows.
        View fab = folder.get().findViewById(R.id.fab);
        // Lets layout and posted work finish so the button and its parent have measured positions.
        idle();
        // The gap under the button equals its own bottom margin, so nothing else, such as an ad
        // view, sits beneath it.
        assertEquals(((View) fab.getParent()).getHeight() - fab.getBottom(),
                ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin);

        Activity_File_Picker picker = openPicker();
        // The storage root as the picker lists it, in exactly this order.
        assertEquals(List.of("Android", "Docs", "MediaVault"), names(picker));
        click(picker, "Docs");
        assertEquals(List.of("Sub", "a.txt", "photo.jpg"), names(picker));
        click(picker, "Sub");
        assertEquals(List.of("b.pdf"), names(picker));
        // Back climbs one folder instead of closing the picker; the title then names the current
        // folder.
        picker.onBackPressed();
        assertEquals("Docs", picker.getTitle().toString());

        // A long click starts a selection, so the next plain click adds photo.jpg to it instead of
        // opening that file's options.
        longClick(picker, "a.txt");
        click(picker, "photo.jpg");
        picker.findViewById(R.id.layHide).performClick();
        // Delivers the hide task's results, after which the files have moved and the picker has
        // refreshed.
        idle();

        assertFalse(new File(docs, "a.txt").exists());
        assertEquals("alpha", read(new File(vault, "a.txt")));
        assertTrue(new File(vault, "photo.jpg").exists());
        // Maps each original path to its path in the vault, read back from the database.
        Map<String, String> rows = rows();
        assertEquals(new File(vault, "a.txt").getPath(), rows.get(new File(docs, "a.txt").getPath()));
        assertEquals(new File(vault, "photo.jpg").getPath(), rows.get(new File(docs, "photo.jpg").getPath()));
        // The picker now lists Docs again, where only the Sub folder is left.
        assertEquals(List.of("Sub"), names(picker));

        // Resuming makes the folder screen reload its list from the vault.
        folder.pause().resume();
        assertEquals(List.of("a.txt", "photo.jpg"), listed());
        // With rows present, the empty-folder view stays gone.
        assertEquals(View.GONE, folder.get().findViewById(R.id.layNoPhoto).getVisibility());
    }

    // A name already in the vault gets a number before its extension: both files are kept.
    @Test
    public void hidingTwoFilesOfOneNameKeepsBoth() throws Exception {
        // A second a.txt, with different text, in Sub.
        write(new File(sub, "a.txt"), "second");
        hide("a.txt");
        hideFrom(sub, "a.txt");
        assertEquals("alpha", read(new File(vault, "a.txt")));
        // The second a.txt meets the first one's name in the vault, so it is stored as a_1.txt:
        // the suffix _1 goes before .txt, and its row points there.
        assertEquals(new File(vault, "a_1.txt").getPath(), rows().get(new File(sub, "a.txt").getPath()));
        assertEquals("second", read(new File(vault, "a_1.txt")));
    }

    @Test
    public void job19_hiddenFileOpenedUnhiddenAndDeleted() {
        hide("a.txt", "photo.jpg");
        assertEquals(List.of("a.txt", "photo.jpg"), listed());

        // Taps row 0 (a.txt) and picks Open; the provider then reports its name and a size of 5,
        // the UTF-8 byte count of "alpha".
        Uri uri = open(folder.get(), () -> clickRow(0));
        assertEquals("a.txt 5", described(uri));

        // A plain tap opens the options dialog; its Hide choice, once confirmed, moves the file
        // back to Docs.
        clickRow(0);
        option(R.id.layHide);
        confirm();
        assertEquals("alpha", read(new File(docs, "a.txt")));
        assertFalse(new File(vault, "a.txt").exists());
        assertEquals(List.of("photo.jpg"), listed());

        // photo.jpg is now the only row, so row 0 is it.
        clickRow(0);
        option(R.id.layDelete);
        confirm();
        assertFalse(new File(vault, "photo.jpg").exists());
        // Both rows are gone: one by unhiding, one by deleting.
        assertTrue(rows().isEmpty());
        assertEquals(List.of(), listed());
        // With no rows left, the empty-folder view shows.
        assertEquals(View.VISIBLE, folder.get().findViewById(R.id.layNoPhoto).getVisibility());
    }

    @Test
    public void unhideRecreatesTheFolderTheFileCameFrom() {
        // After b.pdf moves to the vault, Sub is empty, which is why deleting it succeeds.
        hideFrom(sub, "b.pdf");
        assertTrue(sub.delete());

        ListView list = folder.get().findViewById(R.id.listView1);
        // A long click selects row 0 and shows the bottom menu, whose Hide unhides without a
        // confirmation dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        folder.get().findViewById(R.id.layHide).performClick();
        idle();

        // The unhide made Sub again, since the file's old path is read back from its row.
        assertEquals("beta", read(new File(sub, "b.pdf")));
        assertTrue(rows().isEmpty());
        // The bottom menu closes once the selection has been dealt with.
        assertEquals(View.GONE, folder.get().findViewById(R.id.layBottomMenu).getVisibility());
    }

    @Test
    public void deleteOfAllSelectedRemovesFilesAndRows() {
        hide("a.txt", "photo.jpg");
        // The edit menu item puts the list into selection mode, where select-all picks every row.
        shadowOf(folder.get()).clickMenuItem(R.id.action_edit);
        folder.get().findViewById(R.id.imageViewSelectAll).performClick();
        folder.get().findViewById(R.id.layDelete).performClick();
        confirm();

        // The vault directory still exists but is empty; list() would return null if the directory
        // were gone.
        assertEquals(0, vault.list().length);
        assertTrue(rows().isEmpty());
        assertEquals(List.of(), listed());
    }

    // A file deleted from its options dialog stays selected in neither screen.
    @Test
    public void oneFileDeleteLeavesNothingSelected() throws Exception {
        hide("a.txt", "photo.jpg");
        clickRow(0);
        option(R.id.layDelete);
        confirm();
        // After deleting a.txt, long-click the one remaining row and share: only that row may be
        // selected.
        ListView list = list(folder.get());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, shared(folder.get()));

        // Sub then holds b.pdf and c.txt, so the picker can run the same check after deleting one
        // of them.
        write(new File(sub, "c.txt"), "gamma");
        Activity_File_Picker picker = openPicker();
        click(picker, "Docs");
        click(picker, "Sub");
        // With no selection, a plain click on a file opens its options dialog.
        click(picker, "b.pdf");
        option(R.id.layDelete);
        confirm();
        longClick(picker, "c.txt");
        // Only c.txt goes; the deleted b.pdf must not have stayed selected.
        assertEquals(1, shared(picker));
    }

    // Lifting the finger after a long press leaves the pressed row selected, in both screens.
    @Test
    public void longPressLeavesTheRowSelected() {
        hide("a.txt");
        // A real long press and release on row 0, rather than a direct listener call.
        press(list(folder.get()), 0);
        assertEquals(1, shared(folder.get()));

        Activity_File_Picker picker = openPicker();
        click(picker, "Docs");
        // The row position of photo.jpg is looked up, because the picker lists Sub first.
        press(list(picker), indexOf(picker, "photo.jpg"));
        assertEquals(1, shared(picker));
    }

    @Test
    public void pickerFileOptionsOpenDeleteAndHideOne() {
        Activity_File_Picker picker = openPicker();
        click(picker, "Docs");

        // The same Open path as the folder screen, this time from the picker; a.txt is still 5
        // bytes.
        Uri uri = open(picker, () -> click(picker, "a.txt"));
        assertEquals("a.txt 5", described(uri));

        click(picker, "photo.jpg");
        option(R.id.layDelete);
        confirm();
        // Deleting from the picker removes the original file and writes no vault row.
        assertFalse(new File(docs, "photo.jpg").exists());
        assertTrue(rows().isEmpty());

        click(picker, "a.txt");
        option(R.id.layHide);
        confirm();
        // A confirmed Hide from the options dialog moves the file just as the bottom menu does,
        // with one row.
        assertTrue(new File(vault, "a.txt").exists());
        assertEquals(1, rows().size());
        // a one-file action leaves the picker in the folder it was in
        assertEquals(List.of("Sub"), names(picker));
    }

    // ---- the app's steps

    private Activity_File_Picker openPicker() {
        // The + button starts the picker; Robolectric records the intent instead of launching it,
        // so the test builds the picker from it.
        folder.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(folder.get()).getNextStartedActivity();
        // The picker learns which vault folder to fill from this extra.
        assertEquals(FOLDER, next.getStringExtra("FOLDER_NAME"));
        return Robolectric.buildActivity(Activity_File_Picker.class, next).setup().get();
    }

    private void hide(String... names) {
        // Hides files that sit directly in Docs.
        hideFrom(docs, names);
    }

    /** Hides files of one folder through the picker, then comes back to the folder screen. */
    private void hideFrom(File dir, String... names) {
        Activity_File_Picker picker = openPicker();
        click(picker, "Docs");
        // Only Docs and its Sub folder are reachable through this helper.
        if (dir.equals(sub)) click(picker, "Sub");
        // The first name starts the selection by long click; the rest join it by plain clicks.
        longClick(picker, names[0]);
        for (int i = 1; i < names.length; i++) click(picker, names[i]);
        picker.findViewById(R.id.layHide).performClick();
        // Lets the hide task finish before the folder reloads.
        idle();
        // Pausing and resuming makes the folder screen list the new vault files.
        folder.pause().resume();
    }

    private Uri open(android.app.Activity screen, Runnable tapFile) {
        // The tap must open an options dialog, whose Open choice starts the viewer.
        tapFile.run();
        option(R.id.layOpen);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.dev.mediavault.provider", view.getData().getAuthority());
        // The viewer must be granted read access to the content URI, or it could not read the file
        // through the provider.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return view.getData();
    }

    /** Shares the selection from the bottom menu: how many files go. */
    private static int shared(android.app.Activity screen) {
        // Pressing Share starts one intent whose EXTRA_STREAM list holds a URI for each selected
        // file; its size is the count returned.
        screen.findViewById(R.id.layShare).performClick();
        return shadowOf(screen).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size();
    }

    /** A finger held on a row past the long-press timeout, then lifted. */
    private static void press(ListView list, int position) {
        // Idling first makes the list lay out its rows, so getChildAt can find one.
        idle();
        // Children are numbered from the first visible row, so the adapter position is shifted by
        // it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands in the row's centre, for example at 160 and 24 in a 320 by 48 row at the
        // top.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper's clock past the long-press timeout plus 200 ms while the
        // finger is down, so the long-press callback fires first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The lift keeps the same down time, so the list treats both events as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void option(int id) {
        // The newest dialog is the options dialog that the previous tap opened.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(id).performClick();
    }

    private static void confirm() {
        // The confirmation must be an AppCompat AlertDialog; any other kind of dialog fails this
        // cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posts, such as the delete task's results.
        idle();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ListView list(android.app.Activity a) {
        return a.findViewById(R.id.listView1);
    }

    private static List<String> names(Activity_File_Picker picker) {
        ListView list = list(picker);
        List<String> names = new ArrayList<>();
        // Picker adapter items are File objects, so their names come straight from them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static int indexOf(Activity_File_Picker picker, String name) {
        int i = names(picker).indexOf(name);
        // The name is the failure message, so a missing file names itself.
        assertTrue(name, i >= 0);
        return i;
    }

    private static void click(Activity_File_Picker picker, String name) {
        // Passes a null view, which the item click listeners here accept.
        list(picker).performItemClick(null, indexOf(picker, name), 0);
    }

    private static void longClick(Activity_File_Picker picker, String name) {
        ListView list = list(picker);
        // Calls the long-click listener directly, without a touch gesture.
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(picker, name), 0);
    }

    private void clickRow(int position) {
        list(folder.get()).performItemClick(null, position, 0);
    }

    private List<String> listed() {
        ListView list = list(folder.get());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Folder adapter items are not read directly: each row view is built and its name
            // label read.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textViewFolderName)).getText().toString());
        }
        return names;
    }

    private Map<String, String> rows() {
        Map<String, String> rows = new HashMap<>();
        // A new VaultDatabase opens for each query; the cursor closes on leaving the try block.
        try (Cursor c = new VaultDatabase(app).getHiddenFilesInFolder(FOLDER, "Files")) {
            // Keys are original paths, so an old path hidden twice keeps only its last vault path.
            while (c.moveToNext()) rows.put(c.getString(c.getColumnIndexOrThrow("HiddenFilesOldName")),
                    c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName")));
        }
        return rows;
    }

    /** What the app's FileProvider tells a viewer about the URI: the file's name and size. */
    private String described(Uri uri) {
        // A null projection asks the provider for all the columns it offers, which must include
        // name and size.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) + " "
                    + c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Turns an I/O failure into a test failure that names the file.
            throw new AssertionError(f + " unreadable", e);
        }
    }

    private static void write(File f, String text) throws Exception {
        // Overwrites any existing file with the text's UTF-8 bytes.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
