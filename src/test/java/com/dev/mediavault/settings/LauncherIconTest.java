/*
 * Checks which of the app's eight launcher entries stay enabled after the fake-icon grid and the
 * hide-icon switch act on the package manager. Each test drives a screen opened from MainActivity,
 * then reads the result back two ways: the explicit enabled state of every entry, and what a
 * launcher query for this package returns. The hide test also walks the way back in: app details,
 * the manage-space activity, then the PIN screen.
 */
package com.dev.mediavault.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.GridView;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.Activity_Fake_Icon;
import com.dev.mediavault.activities.Activity_Hide_App_Icon;
import com.dev.mediavault.activities.Activity_Navigation_Hidden;
import com.dev.mediavault.activities.Activity_PIN_Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.dev.mediavault.settings.SettingsTest.fromMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27 and 28: which launcher entries the fake icon and hide icon screens leave enabled. */
@RunWith(RobolectricTestRunner.class)
public class LauncherIconTest {

    /**
     * Names are relative to the package. Only the first one carries the "activities." prefix,
     * matching where that class lives. The grid clicks at positions 0 and 2 expect the entries at
     * the same indexes here.
     */
    private static final String[] ENTRIES = {"activities.Activity_Navigation", "Activity_Navigation_Clock",
            "Activity_Navigation_Calculator", "Activity_Navigation_Weather", "Activity_Navigation_Calendar",
            "Activity_Navigation_Notes", "Activity_Navigation_Browser", "Activity_Navigation_Radio"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * For example, "Activity_Navigation_Clock" becomes
     * com.dev.mediavault.Activity_Navigation_Clock.
     */
    private static ComponentName entry(String name) {
        return new ComponentName("com.dev.mediavault", "com.dev.mediavault." + name);
    }

    /** The entries the launcher would show. */
    private List<String> launcherEntries() {
        // The query is limited to this package so that other installed launcher activities never
        // appear. The result holds fully qualified class names, in the order the package manager
        // returns them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) names.add(info.activityInfo.name);
        return names;
    }

    /**
     * Passing null expects every entry to be disabled, since no name equals null. The states are
     * compared exactly, so an entry still at the default state fails as well. The entry name is
     * the assertion message, so a failure names the entry.
     */
    private void assertOnlyEnabled(String enabled) {
        for (String name : ENTRIES) {
            int expected = name.equals(enabled) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            assertEquals(name, expected, pm.getComponentEnabledSetting(entry(name)));
        }
    }

    @Test
    public void fakeIconEnablesTheChosenEntryOnly() {
        assertEquals(List.of("com.dev.mediavault.activities.Activity_Navigation"), launcherEntries());
        Activity_Fake_Icon screen = fromMain(R.id.buttonFakeIcon, Activity_Fake_Icon.class);
        GridView grid = screen.findViewById(R.id.gridView1);
        assertEquals(8, grid.getAdapter().getCount());

        // The view argument is null and the id is 0; the grid's item listener is expected to act
        // on the position alone.
        grid.performItemClick(null, 2, 0);
        assertOnlyEnabled("Activity_Navigation_Calculator");
        assertEquals(List.of("com.dev.mediavault.Activity_Navigation_Calculator"), launcherEntries());
        // The chosen entry's label is stored as a string pref, and the launcher now resolves only
        // the calculator entry.
        assertEquals(app.getString(R.string.label_fake_calculator), VaultUtils.getStringPref(app, AppConstants.prefFakeIcon, ""));

        // Choosing position 0 must re-enable the real entry and disable the calculator entry
        // enabled just above.
        grid.performItemClick(null, 0, 0);
        assertOnlyEnabled("activities.Activity_Navigation");
    }

    @Test
    public void hideAppIconDisablesEveryEntryAndBringsBackTheRealOne() {
        // An extra entry is enabled first, so hiding has to disable more than the real entry.
        pm.setComponentEnabledSetting(entry("Activity_Navigation_Clock"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        Activity_Hide_App_Icon screen = fromMain(R.id.buttonHideAppIcon, Activity_Hide_App_Icon.class);
        screen.findViewById(R.id.SwitchHideApp).performClick();
        // Here null means that no entry may remain enabled, so the launcher query below must come
        // back empty.
        assertOnlyEnabled(null);
        assertTrue(launcherEntries().isEmpty());
        assertEquals("true", VaultUtils.getStringPref(app, AppConstants.prefHideApp, ""));
        // The way back: App details, whose Manage space opens the hidden entry, then the unlock screens.
        screen.findViewById(R.id.btnTryManageSpace).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // The manifest's manage-space activity is the only route back once every launcher entry is
        // off.
        String manageSpace = app.getApplicationInfo().manageSpaceActivityName;
        assertEquals(Activity_Navigation_Hidden.class.getName(), manageSpace);
        // The activity is built from an intent that names it, the way the system would start it
        // from the app details screen.
        Activity_Navigation_Hidden hidden = Robolectric.buildActivity(Activity_Navigation_Hidden.class,
                new Intent().setClassName(app, manageSpace)).setup().get();
        assertEquals(Activity_PIN_Setup.class.getName(), shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());

        // A fresh instance reads the stored hide pref, so clicking its switch turns hiding off
        // again.
        Activity_Hide_App_Icon again = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        again.findViewById(R.id.SwitchHideApp).performClick();
        assertOnlyEnabled("activities.Activity_Navigation");
        assertEquals("false", VaultUtils.getStringPref(app, AppConstants.prefHideApp, ""));
        // Unhiding restores the real entry and resets the fake-icon pref to the app name.
        assertEquals(app.getString(R.string.app_name), VaultUtils.getStringPref(app, AppConstants.prefFakeIcon, ""));
    }
}
