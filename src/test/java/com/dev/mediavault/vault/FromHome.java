/*
 * Static helpers that reach vault screens the way a user does, starting from MainActivity: launch
 * Activity_Vault from a Home button, pick a pager tab, build its folder rows, find a row by folder
 * name, and create a folder through the fab and name dialog. The folder method chains all of these
 * and returns the intent the folder's row starts. The private constructor keeps the class from
 * being instantiated.
 */
package com.dev.mediavault.vault;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's own way into the vault: Home's entry → Activity_Vault → a tab → a folder's row. */
public final class FromHome {

    private FromHome() {
    }

    /**
     * The entry is the id of a MainActivity button that must start Activity_Vault. Idling runs
     * work posted during setup before the vault is returned.
     */
    public static Activity_Vault vault(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Vault.class.getName(), intent.getComponent().getClassName());
        Activity_Vault vault = Robolectric.buildActivity(Activity_Vault.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return vault;
    }

    /**
     * Selects the page and idles so its fragment is attached. Callers then use the returned
     * fragment's view, so it must be the one shown.
     */
    public static Fragment tab(Activity_Vault vault, int tab) {
        ViewPager pager = vault.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        shadowOf(getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** The folder rows of a tab, as its adapter builds them. */
    public static List<View> rows(Fragment tab) {
        // A tab shows its folders either in a grid or in a list; the grid id is checked first.
        AdapterView<?> list = tab.getView().findViewById(tab.getView().findViewById(R.id.gridView1) != null ? R.id.gridView1 : R.id.listView1);
        List<View> rows = new ArrayList<>();
        // A null adapter gives no rows. Each row is newly built with no recycled view and a
        // throwaway parent, so clicks on it reach only listeners the adapter sets on the row
        // itself.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, new FrameLayout(tab.requireContext())));
        }
        return rows;
    }

    /**
     * Returns the first row whose folder name matches exactly, or null when there is none.
     */
    private static View find(Fragment tab, String name) {
        for (View row : rows(tab)) {
            if (((TextView) row.findViewById(R.id.textViewFolderName)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    public static View row(Fragment tab, String name) {
        View row = find(tab, name);
        if (row == null) throw new AssertionError("no folder " + name);
        return row;
    }

    /** The name dialog that the fab or the menu's rename opened: types the name and creates. */
    public static void enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
    }

    public static void create(Fragment tab, String name) {
        tab.getView().findViewById(R.id.fab).performClick();
        enterName(name);
    }

    /**
     * Opens the folder of a tab from Home's Images entry, creating it first when the tab has no
     * such folder: the intent that its row starts.
     */
    public static Intent folder(int tab, String name) {
        // Always enters through Home's Images button, whatever the tab. The folder is created only
        // when missing, so repeated calls reuse it. The result is null if the row starts nothing.
        Activity_Vault vault = vault(R.id.buttonVaultImages);
        Fragment fragment = tab(vault, tab);
        if (find(fragment, name) == null) {
            create(fragment, name);
        }
        row(fragment, name).performClick();
        return shadowOf(vault).getNextStartedActivity();
    }
}
