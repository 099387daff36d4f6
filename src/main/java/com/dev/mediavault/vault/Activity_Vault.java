/*
 * Shows a vault screen with three tabs for images, videos and files, and prepares the storage that
 * the tabs use. onCreate reads the theme and colour from shared preferences and applies the theme
 * before inflating the layout. It then adds default image and video folders to VaultDatabase when
 * none exist, builds the pager and asks for storage access. On R and later a dialog leads to the
 * all-files settings page (request 102); on older versions WRITE_EXTERNAL_STORAGE is requested at
 * runtime (request 101). Each granted path ends in createVaultDirectories, which creates folders
 * on external storage and then stores volume paths in preferences through initStoragePaths.
 */
package com.dev.mediavault.vault;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;
import app.vault.ui.FilesFragment;
import app.vault.ui.VideosFragment;
import app.vault.ui.TabPagerAdapter;
import app.vault.ui.VaultImagesFragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

public class Activity_Vault extends BaseActivity{

    SharedPreferences prefs;
    /**
     * Assigned only in loadAds, so it stays null when ads are skipped; every lifecycle override
     * checks for null before using it.
     */
    AdView adView;

    ViewPager viewPager;
    TabLayout tabLayout;

    VaultDatabase storage;
    /**
     * Both are read once in onCreate, before the theme is applied and before the tab bar is
     * coloured.
     */
    int themeIndex,primaryColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        // Defaults to theme index 0 and the app's colorPrimary when nothing is stored.
        themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);
        primaryColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this,R.color.colorPrimary));

        // Must run before setContentView, since a theme set after inflation does not restyle views
        // that already exist.
        applyThemeFromPrefs();

        setContentView(R.layout.vault_activity_vault);

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Vault");

        // Created before addDefaultFolders, which queries it.
        storage = new VaultDatabase(this);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);


        // Runs after findViewById, because it colours the tabLayout field.
        applyTabColor();
        addDefaultFolders();
        setupViewPager();
        requestStoragePermission();

        // Ads load only when a network is connected and the pro-upgrade preference is unset or
        // empty, read with "" as its default.
        if(VaultUtils.isNetworkConnected(this))
        {
            if(VaultUtils.getStringPref(this,AppConstants.prefProAppUpgrade,"").equals(""))
            {
                loadAds();
            }
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // Any other value, or a missing extra, leaves the pager on its first tab, the images
            // tab.
            String value = extras.getString("VALUE");
            if(value!=null) {
                if (value.equals("VIDEO")) {
                    // Index 1 is the VideosFragment tab added second in setupViewPager. Reordering
                    // the tabs changes which tab this selects.
                    viewPager.setCurrentItem(1);
                }
            }
        }

    }


    private void requestStoragePermission() {
        // From Android R on, all-files access replaces the runtime permission. In that branch
        // directories are created at once when access is granted, else from onActivityResult,
        // after the settings screen returns.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            requestAllFilesAccess();
        }
        else
        {
            // Below M there are no runtime permissions, because the storage permission is granted
            // at install, so directories are created at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 101 is matched in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                } else {
                    createVaultDirectories();
                }
            } else {
                createVaultDirectories();
            }
        }


    }

    /**
     * Checks the SDK level again, so it does nothing on older versions even if called directly.
     * "Not now" only closes the dialog, so no directories are created until access is granted and
     * the screen runs this again.
     */
    private void requestAllFilesAccess() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if(!Environment.isExternalStorageManager())
            {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.strAllFileAccessPermission))
                        .setMessage(getString(R.string.strAllFileAccessPermissionDescription))
                        .setPositiveButton(getString(R.string.strProceed), (dialog, which) -> openAllFilesSettings(dialog,which))
                        .setNegativeButton(getString(R.string.strNotNow), (dialog, which) -> ignoreDialogClick(dialog,which))
                        .show();
            }
            else
            {
                createVaultDirectories();
            }
        }
    }

    private void applyTabColor()
    {
        tabLayout.setBackgroundColor(primaryColor);
    }

    private void loadAds()
    {
        // Shows the view only from onAdLoaded, so it becomes visible once an ad has actually
        // loaded.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * A null cursor skips that folder type. Because inserts happen only when the count is zero,
     * running this on every onCreate adds each default folder once. The folder is stored with the
     * saved password, or with "" if none is saved.
     */
    private void addDefaultFolders()
    {
        Cursor cursor = storage.getImageFolders();
        if(cursor!=null)
        {
            if(cursor.getCount()==0)
            {
                storage.insertImageFolder("My Images",
                        prefs.getString(AppConstants.prefPassword,""));
            }
            cursor.close();
        }

        Cursor cursorV = storage.getVideoFolders();
        if(cursorV!=null)
        {
            if(cursorV.getCount()==0)
            {
                storage.insertVideoFolder("My Videos",
                        prefs.getString(AppConstants.prefPassword,""));
            }
            cursorV.close();
        }
    }

    /**
     * mkdir creates only the last path segment, so the order matters: vaultDirName must exist
     * before the alerts and marker folders, and the marker folder before its suffix folder. Failed
     * mkdir results are ignored, and initStoragePaths runs whatever they return.
     */
    private void createVaultDirectories() {

        if(!new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName).exists())
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName).mkdir();

        if(!new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName).exists())
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.appName).mkdir();

        if(!new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.alertsDirName).exists())
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.alertsDirName).mkdir();

        if(!new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.vaultMarkerName).exists())
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.vaultMarkerName).mkdir();

        if(!new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix).exists())
            new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" +  AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix).mkdir();

        initStoragePaths();

    }

    private void initStoragePaths()
    {
        // Index 0 is the primary shared volume. Later entries are secondary volumes and may be
        // null when a volume is not mounted.
        File[] externalStorageDirectories = ContextCompat.getExternalFilesDirs(this,null);

        //INTERNAL
        String intStorage = externalStorageDirectories[0].getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files","");
        VaultUtils.setStringPref(this,AppConstants.prefIntStorageName,intStorage);


        // The secondary-volume prefs are written only when a second, non-null entry exists.
        if(externalStorageDirectories.length>1)
        {
            if(externalStorageDirectories[1]!=null)
            {
                final String markerPath = externalStorageDirectories[1].getAbsolutePath() + "/" + AppConstants.vaultMarkerNameAlt;
                if(!new File(markerPath).exists())
                {
                    final boolean markerCreated = new File(markerPath).mkdir();
                    // The result is only logged; the following step still runs when this mkdir
                    // fails, and the nested mkdir then fails as well.
                    Log.d("DIR_RESULT:", String.valueOf(markerCreated));
                }

                final String extStoragePath = externalStorageDirectories[1].getAbsolutePath() + "/" + AppConstants.vaultMarkerNameAlt + "/" + AppConstants.vaultMarkerSuffixAlt;
                if(!new File(extStoragePath).exists())
                {
                    final boolean extStorageCreated = new File(extStoragePath).mkdir();
                    if(!extStorageCreated)
                    {
                        // Leaves the external-storage preferences unchanged, so whatever values
                        // they held before stay in place.
                        return;
                    }
                }

                // Removes the app-specific tail when extStoragePath ends with this literal, leaving the
                // volume root. The full extStoragePath is stored separately as the usable path.
                String extStorage = extStoragePath.replace("/Android/data/" + getPackageName() + "/files/.mediavault_DoNotDelete/.file","");
                VaultUtils.setStringPref(this,AppConstants.prefExtStorageName,extStorage);
                VaultUtils.setStringPref(this,AppConstants.prefExtStoragePath,extStoragePath);

            }

        }
    }

    private void setupViewPager()
    {
        // The order of the addFragment calls fixes the tab indices: images 0, videos 1, files 2.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new VaultImagesFragment(), AppConstants.imagesFolderName);
        adapter.addFragment(new VideosFragment(), AppConstants.videosFolderName);
        adapter.addFragment(new FilesFragment(), AppConstants.filesFolderName);

        viewPager.setAdapter(adapter);
        // Called after setAdapter so that the tabs are built from the adapter's pages and titles.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar up arrow enabled in onCreate closes this screen instead of navigating up.
        if(item.getItemId()==android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Pauses the ad while the screen is not in the foreground; onResume undoes this.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the code used in requestStoragePermission. A denial shows a toast and
        // creates nothing, and the request is made again only when onCreate runs again.
        if(requestCode==101)
        {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            {
                createVaultDirectories();
            }
            else {
                Toast.makeText(this,
                        "WRITE_EXTERNAL_STORAGE " +  getString(R.string.strPermissionIsNecessaryForVault)
                        ,Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openAllFilesSettings(@NonNull DialogInterface dialog, int which)
    {
        // Opens this package's all-files access page; the result comes back to onActivityResult
        // with code 102.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 102);
    }
    /**
     * Does nothing on purpose, since AlertDialog closes itself after a button click.
     */
    private static void ignoreDialogClick(@NonNull DialogInterface dialog, int which){}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // createVaultDirectories is called for any result code and without checking
        // isExternalStorageManager again.
        if(requestCode==102)
        {
            createVaultDirectories();
        }
    }

    /**
     * Maps stored indices 0 to 24 to numbered styles. Any other value sets no style, leaving the
     * activity's default theme. Each check runs, but at most one can match.
     */
    private void applyThemeFromPrefs()
    {
        if(themeIndex==0)
        {
            setTheme(R.style.MyNoActionBarShadowTheme);
        }
        if(themeIndex==1)
        {
            setTheme(R.style.MyNoActionBarShadowTheme1);
        }
        if(themeIndex==2)
        {
            setTheme(R.style.MyNoActionBarShadowTheme2);
        }
        if(themeIndex==3)
        {
            setTheme(R.style.MyNoActionBarShadowTheme3);
        }
        if(themeIndex==4)
        {
            setTheme(R.style.MyNoActionBarShadowTheme4);
        }
        if(themeIndex==5)
        {
            setTheme(R.style.MyNoActionBarShadowTheme5);
        }
        if(themeIndex==6)
        {
            setTheme(R.style.MyNoActionBarShadowTheme6);
        }
        if(themeIndex==7)
        {
            setTheme(R.style.MyNoActionBarShadowTheme7);
        }
        if(themeIndex==8)
        {
            setTheme(R.style.MyNoActionBarShadowTheme8);
        }
        if(themeIndex==9)
        {
            setTheme(R.style.MyNoActionBarShadowTheme9);
        }
        if(themeIndex==10)
        {
            setTheme(R.style.MyNoActionBarShadowTheme10);
        }
        if(themeIndex==11)
        {
            setTheme(R.style.MyNoActionBarShadowTheme11);
        }
        if(themeIndex==12)
        {
            setTheme(R.style.MyNoActionBarShadowTheme12);
        }
        if(themeIndex==13)
        {
            setTheme(R.style.MyNoActionBarShadowTheme13);
        }
        if(themeIndex==14)
        {
            setTheme(R.style.MyNoActionBarShadowTheme14);
        }
        if(themeIndex==15)
        {
            setTheme(R.style.MyNoActionBarShadowTheme15);
        }
        if(themeIndex==16)
        {
            setTheme(R.style.MyNoActionBarShadowTheme16);
        }
        if(themeIndex==17)
        {
            setTheme(R.style.MyNoActionBarShadowTheme17);
        }
        if(themeIndex==18)
        {
            setTheme(R.style.MyNoActionBarShadowTheme18);
        }
        if(themeIndex==19)
        {
            setTheme(R.style.MyNoActionBarShadowTheme19);
        }
        if(themeIndex==20)
        {
            setTheme(R.style.MyNoActionBarShadowTheme20);
        }
        if(themeIndex==21)
        {
            setTheme(R.style.MyNoActionBarShadowTheme21);
        }
        if(themeIndex==22)
        {
            setTheme(R.style.MyNoActionBarShadowTheme22);
        }
        if(themeIndex==23)
        {
            setTheme(R.style.MyNoActionBarShadowTheme23);
        }
        if(themeIndex==24)
        {
            setTheme(R.style.MyNoActionBarShadowTheme24);
        }
    }
}
