/*
 * Holds the app's fixed names and numbers in one place: folder and marker names for the vault on
 * storage, a buffer size, thumbnail bounds, the package name and the keys of every stored
 * preference. VaultUtils reads prefsName to open its single preference file, and reads the
 * storage-name and tree-URI keys to work with external storage. All members are static and none is
 * final, so any code can reassign one at run time, and every reader then sees the new value.
 */
package app.prefs;

public class AppConstants {

    public static String vaultDirName = ".MediaVault";
    public static String alertsDirName = ".Alerts";
    public static String vaultMarkerName = ".mediavault_DoNotDelete";
    public static String vaultMarkerSuffix = ".file";
    public static String vaultMarkerNameAlt = ".mediavault_DoNotDelete";
    public static String vaultMarkerSuffixAlt = ".file";
    /**
     * Size in bytes for buffered copying; only this value is shown, so it bounds each read, not
     * the size of a file.
     */
    public static int bufferSize = 256;
    /**
     * Thumbnails are bounded by this width and the height below, as a square of the same number of
     * pixels.
     */
    public static int thumbnailWidth = 500;
    public static int thumbnailHeight = 500;
    public static String videosFolderName = "Videos";
    public static String imagesFolderName = "Images";
    public static String filesFolderName = "Files";

    /**
     * Kept apart from the run-time package name; VaultUtils builds its FileProvider authority from
     * context.getPackageName() instead.
     */
    public static String packageName = "com.dev.mediavault";

    //region preferences
    public static String prefRateApp = "pref_rate_app";
    public static String prefRateAppCount = "pref_rate_app_count";
    /**
     * Name of the one SharedPreferences file that every pref getter and setter in VaultUtils
     * opens.
     */
    public static String prefsName = "preferences";
    public static String prefPassword = "password";
    public static String prefRandomKeyboard = "random_keyboard";
    public static String prefQuestion = "question";
    public static String prefAnswer = "answer";
    public static String prefPattern = "pattern";
    public static String prefPatternVisibility = "pattern_visibility";
    public static String prefUnlockType = "unlock_type";
    public static String prefAlertOnOff = "pref_alert_on_off";
    public static String prefDeviceAdmin = "device_admin";
    public static String prefHideApp = "pref_hide_app";
    public static String prefSelectedAppColor = "pref_selected_app_color";
    public static String prefSelectedAppColorDark = "pref_selected_app_color_dark";
    public static String prefSelectedAppNumber = "pref_selected_app_number";
    /**
     * isExternalStoragePath compares a path against this key's value and the external name below,
     * both read with "" as the default.
     */
    public static String prefIntStorageName = "pref_int_storage_name";
    public static String prefExtStorageName = "pref_ext_storage_name";
    public static String prefExtStoragePath = "pref_ext_storage_path";
    /**
     * Holds the document-tree URI as text; getTreeUri parses it, and findDocumentFile walks down
     * from it.
     */
    public static String prefExtUriTree = "pref_ext_uri_tree";
    public static String prefFingerprintSupported = "pref_fingerprint_supported";

    public static String prefFingerprintUnlock = "pref_fingerprint_unlock";
    public static String prefEmailAddress = "pref_email_address";
    public static String prefFakeIcon = "pref_fake_icon";
    public static String prefAdsMainActivity = "pref_ads_main_activity";
    public static String prefAdsAlertsActivity = "pref_ads_alerts_activity";
    public static String prefProAppUpgrade = "pref_pro_app_upgrade";
    //endregion preferences
    public static String appName = "MediaVault";
}
