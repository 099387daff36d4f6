/*
 * Robolectric tests that drive the vault screen the way a user would. Each test first sets the
 * all-files-access app-op and opens Activity_Vault through FromHome from a home button. It then
 * picks a tab fragment and clicks folder rows, their popup menus and the dialogs those menus
 * raise. The helpers chain in a fixed order: menu taps a row's menu icon and returns the newest
 * dialog, and delete and moveAll then press buttons on it. Results are read back from a
 * VaultDatabase on the same Application, as hidden-row counts per folder and type, and from files
 * under the emulated external storage root.
 */
package com.dev.mediavault.vault;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.Host;
import com.dev.mediavault.R;
import com.dev.mediavault.vault.files.Activity_File_Hidden;
import com.dev.mediavault.vault.images.Activity_Images_Hidden;
import com.dev.mediavault.vault.videos.Activity_Videos_Hidden;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;

import static android.os.Looper.getMainLooper;
import static com.dev.mediavault.vault.FromHome.create;
import static com.dev.mediavault.vault.FromHome.enterName;
import static com.dev.mediavault.vault.FromHome.row;
import static com.dev.mediavault.vault.FromHome.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vault jobs (10, 11 of shared/JOBS.md) from MainActivity, and the folder rules of each tab.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultJobsTest {

    /**
     * TYPES and HIDDEN_SCREENS are indexed by tab position 0..2, so a loop over t pairs each tab
     * with the type its rows are stored under and the screen its folder rows open. Their order
     * must match the tab order Images, Videos, Files that the first test asserts.
     */
    private static final String[] TYPES = {AppConstants.imagesFolderName, AppConstants.videosFolderName, AppConstants.filesFolderName};
    private static final Class<?>[] HIDDEN_SCREENS = {Activity_Images_Hidden.class, Activity_Videos_Hidden.class, Activity_File_Hidden.class};

    private Application app;
    private VaultDatabase db;
    /**
     * Holds the last vault opened by openVault; showTab reads it, so every test must open a vault
     * before asking for a tab.
     */
    private Activity_Vault vault;

    @Before
    public void setUp() {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
        db = new VaultDatabase(app);
        // The executor runs each AsyncTask's background step inside execute(), but results are
        // still posted to the main looper, which is why delete and the permission flow idle the
        // looper before asserting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package. With MODE_ERRORED
     * the vault asks for access first; with MODE_ALLOWED it makes its folders without any dialog,
     * as the first two tests show.
     */
    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Opens the vault from MainActivity's entry. */
    private Activity_Vault openVault(int entry) {
        vault = FromHome.vault(entry);
        return vault;
    }

    private Fragment showTab(int tab) {
        return FromHome.tab(vault, tab);
    }

    private List<String> names(Fragment tab) {
        List<String> names = new ArrayList<>();
        // Reads each row's folder-name text in adapter order, so tests can compare both content
        // and order, e.g. ["My Videos", "Travel"] after a rename.
        for (View row : rows(tab)) names.add(((TextView) row.findViewById(R.id.textViewFolderName)).getText().toString());
        return names;
    }

    private Dialog menu(Fragment tab, String folder) {
        row(tab, folder).findViewById(R.id.imageViewMenu).performClick();
        // Relies on the menu icon showing a dialog; getLatestDialog returns only the newest one,
        // so a helper must use it before anything else opens another.
        return ShadowDialog.getLatestDialog();
    }

    private void delete(Fragment tab, String folder) {
        // Taps Delete in the folder's menu, then the positive button of the confirmation
        // AlertDialog that Delete raises; idling afterwards lets posted results refresh the list
        // before the caller asserts.
        menu(tab, folder).findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Picks the move target by its visible name: each list entry is built through the adapter, its
     * textView6 is compared with to, and the matching one is clicked before the dialog's own Move
     * button confirms. If no entry matches, nothing is selected but Move is still pressed.
     */
    private void moveAll(Fragment tab, String from, String to) {
        menu(tab, from).findViewById(R.id.layMove).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView targets = dialog.findViewById(R.id.listView1);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so this works even when the
            // ListView has laid out no children.
            View target = targets.getAdapter().getView(i, null, targets);
            if (((TextView) target.findViewById(R.id.textView6)).getText().toString().equals(to)) targets.performItemClick(target, i, 0);
        }
        dialog.findViewById(R.id.layMove).performClick();
    }

    /**
     * Makes an empty file at the storage root and records a row pointing at it with a made-up old
     * path "/old/<name>". Deleting the folder can then be checked by whether the file still
     * exists. createNewFile fails on an existing name, so callers pass distinct names such as
     * "a0", "a1", "a2".
     */
    private File hide(String folder, String type, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(file.createNewFile());
        db.insertHiddenFile("/old/" + name, file.getAbsolutePath(), folder, type);
        return file;
    }

    private int hiddenCount(String folder, String type) {
        // try-with-resources closes the cursor after reading the count.
        try (Cursor c = db.getHiddenFilesInFolder(folder, type)) {
            return c.getCount();
        }
    }

    // Job 10: the vault from MainActivity's entries: tabs, seeded folders, vault folders, Videos entry.
    @Test
    public void vaultOpensWithItsTabsAndSeededFolders() {
        // MODE_ERRORED makes the vault show its access request, which the second half of this test
        // answers.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        openVault(R.id.buttonVaultImages);
        TabLayout tabs = vault.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());
        assertEquals("Files", tabs.getTabAt(2).getText().toString());
        // Opening from the Images button shows page 0; the Videos button later opens page 1.
        assertEquals(0, ((ViewPager) vault.findViewById(R.id.viewpager)).getCurrentItem());
        // Images and Videos start with one seeded folder each; Files has none, which is why the
        // last test creates "My Files" on tab 2.
        assertEquals(List.of("My Images"), names(showTab(0)));
        assertEquals(List.of("My Videos"), names(showTab(1)));

        // Without all-files access the vault asks for it, and makes its folders when the settings return.
        AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // The positive button leads to the system settings screen started for a result; feeding
        // RESULT_OK back is what makes the vault create its folders.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(vault).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        shadowOf(vault).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        File root = Environment.getExternalStorageDirectory();
        // Both vault folders exist only after the result arrives, not when the dialog first shows.
        assertTrue(new File(root, AppConstants.vaultDirName + "/" + AppConstants.alertsDirName).isDirectory());
        assertTrue(new File(root, AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix).isDirectory());

        openVault(R.id.buttonVaultVideos);
        assertEquals(1, ((ViewPager) vault.findViewById(R.id.viewpager)).getCurrentItem());
        // A second opening must not seed again, so the image-folder table still holds one row.
        try (Cursor c = db.getImageFolders()) {
            assertEquals("seeded once", 1, c.getCount());
        }
    }

    // Job 10 with all-files access already granted: the folders are made at once, under the
    // vault's action bar, whose Up closes it.
    @Test
    public void withAccessGrantedTheVaultMakesItsFoldersAtOnce() {
        // With access already granted no dialog appears and the folders exist right after opening.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        openVault(R.id.buttonVaultImages);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix).isDirectory());

        assertTrue(vault.getSupportActionBar().isShowing());
        assertEquals("Vault", vault.getSupportActionBar().getTitle().toString());
        // Pressing Up in the action bar finishes the vault.
        shadowOf(vault).clickMenuItem(android.R.id.home);
        assertTrue(vault.isFinishing());
    }

    // Job 11, in the Videos tab: create, rename, move all files, delete; a folder opens its hidden videos.
    @Test
    public void videoFolderIsCreatedRenamedEmptiedAndDeleted() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        openVault(R.id.buttonVaultVideos);
        Fragment tab = showTab(1);
        // create adds the folder through the tab's own UI; enterName then supplies the new name
        // for the rename dialog opened from the menu.
        create(tab, "Trips");
        menu(tab, "Trips").findViewById(R.id.layRename).performClick();
        enterName("Travel");
        assertEquals(List.of("My Videos", "Travel"), names(tab));

        // One hidden video row in Travel gives Move something to do; without it the Move entry
        // stays hidden (see the last test).
        hide("Travel", AppConstants.videosFolderName, "clip.mp4");
        moveAll(tab, "Travel", "My Videos");
        // The count label is built as "<n> Videos", so one moved row shows "1 Videos".
        assertEquals("1 Videos", ((TextView) row(tab, "My Videos").findViewById(R.id.textViewFolderItemCount)).getText().toString());
        delete(tab, "Travel");
        assertEquals(List.of("My Videos"), names(tab));

        // A folder row opens Activity_Videos_Hidden and passes the folder's name as FOLDER_NAME.
        row(tab, "My Videos").performClick();
        Intent open = shadowOf(vault).getNextStartedActivity();
        assertEquals(Activity_Videos_Hidden.class.getName(), open.getComponent().getClassName());
        assertEquals("My Videos", open.getStringExtra("FOLDER_NAME"));
    }

    @Test
    public void blankAndTakenNamesAreRefusedInEachTab() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        openVault(R.id.buttonVaultImages);
        // The same rules run on all three tabs, since each tab keeps its own folder list.
        for (int t = 0; t < 3; t++) {
            Fragment tab = showTab(t);
            create(tab, "Kept");
            // A blank name is refused with a toast; a name already in the tab is refused with
            // another toast, and the list keeps exactly one "Kept".
            create(tab, "");
            assertEquals("Folder name can not be blank", ShadowToast.getTextOfLatestToast());
            create(tab, "Kept");
            assertEquals("Folder name already exists", ShadowToast.getTextOfLatestToast());
            assertEquals(1, names(tab).stream().filter("Kept"::equals).count());
        }
    }

    @Test
    public void renameMovesFilesMoveEmptiesSourceDeleteRemovesFilesInEachTab() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        openVault(R.id.buttonVaultImages);
        for (int t = 0; t < 3; t++) {
            Fragment tab = showTab(t);
            String type = TYPES[t];
            create(tab, "A");
            create(tab, "B");
            // The file name carries t because all tabs share the storage root and hide requires a
            // new file.
            hide("A", type, "a" + t);
            // Renaming must carry the folder's rows with it: afterwards A2 has the row and A has
            // none.
            menu(tab, "A").findViewById(R.id.layRename).performClick();
            enterName("A2");
            assertEquals(1, hiddenCount("A2", type));
            assertEquals(0, hiddenCount("A", type));

            // Move transfers the rows to B but leaves A2 itself in the list.
            moveAll(tab, "A2", "B");
            assertEquals(0, hiddenCount("A2", type));
            assertEquals(1, hiddenCount("B", type));
            assertTrue(names(tab).contains("A2"));

            // A second file in A2 proves that deleting B removes only B's files: "a"+t goes, "k"+t
            // stays.
            File kept = hide("A2", type, "k" + t);
            delete(tab, "B");
            assertFalse(new File(Environment.getExternalStorageDirectory(), "a" + t).exists());
            assertEquals(0, hiddenCount("B", type));
            assertFalse(names(tab).contains("B"));
            assertTrue("another folder's file stays", kept.exists());

            // Each tab opens its own hidden screen, taken from HIDDEN_SCREENS[t].
            row(tab, "A2").performClick();
            Intent open = shadowOf(vault).getNextStartedActivity();
            assertEquals(HIDDEN_SCREENS[t].getName(), open.getComponent().getClassName());
            assertEquals("A2", open.getStringExtra("FOLDER_NAME"));
        }
    }

    @Test
    public void lastFolderCannotBeDeletedAndEmptyFolderHasNoMove() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        openVault(R.id.buttonVaultImages);
        for (int t = 0; t < 3; t++) {
            Fragment tab = showTab(t);
            // The Files tab starts with no folder, so one is made to have a single folder like the
            // other tabs.
            if (t == 2) create(tab, "My Files");
            String only = names(tab).get(0);
            Dialog menu = menu(tab, only);
            // With only one folder in the tab, both Delete and Move are hidden from its menu.
            assertEquals(View.GONE, menu.findViewById(R.id.layDelete).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.layMove).getVisibility());
            // A second folder brings back Delete, but Move stays hidden because the folder has no
            // hidden files to move.
            create(tab, "Other");
            menu = menu(tab, only);
            assertEquals(View.VISIBLE, menu.findViewById(R.id.layDelete).getVisibility());
            assertEquals("nothing to move", View.GONE, menu.findViewById(R.id.layMove).getVisibility());
        }
    }
}
