/*
 * Shows the hidden videos of one vault folder in a grid of square cells, reloaded from the vault
 * database on every resume, and lets the user select videos to restore to their original paths,
 * delete or share. A long press or the edit menu item enters selection mode. selectedPaths and
 * selectedOldPaths hold the selection, and both background tasks read them and then reset the
 * screen through loadVideos and onBackPressed. RestoreVideosTask renames each file back, or copies
 * it and deletes the hidden one, removing its database row on success; DeleteVideosTask deletes
 * files and their rows. Theme and colour come from shared preferences, and banner and interstitial
 * ads run only when the device is online and no upgrade value is stored.
 */
package com.dev.mediavault.vault.videos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import com.bumptech.glide.Glide;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

import app.model.ImageItem;

/**
 * Handles its own long clicks on the grid, and the clicks on the three bottom-menu buttons through
 * one onClick switch.
 */
public class Activity_Videos_Hidden extends BaseActivity implements OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Opened in onCreate and read there for the theme index and the primary colour.
     */
    SharedPreferences prefs;
    /**
     * If the intent has extras, onCreate replaces this with the FOLDER_NAME extra, which is null
     * when that key is absent. The value selects the database rows and is passed on to both child
     * activities.
     */
    String folderName = "";
    RelativeLayout noPhotoLayout;
    /**
     * Edge of each square cell in pixels. 100 is only a starting value: onCreate replaces it
     * before the adapter is attached.
     */
    int thumbSize = 100;
    GridView gridView;
    /**
     * True while the bottom menu and top bar are shown. Item clicks then toggle the selection
     * instead of opening the single-video screen.
     */
    boolean selectionMode = false;
    /**
     * Replaced wholesale by loadVideos. Grid positions index into it, and the selection counter
     * uses its size as the total.
     */
    ArrayList<ImageItem> videos = new ArrayList<>();
    /**
     * selectedPaths and selectedOldPaths are always changed together, so index i in both lists refers
     * to the same video. RestoreVideosTask depends on this: selectedOldPaths.get(i) is the restore
     * destination for selectedPaths.get(i).
     */
    ArrayList<String> selectedPaths = new ArrayList<>(), selectedOldPaths = new ArrayList<>();
    LinearLayout hideLayout, deleteLayout, shareLayout;
    LinearLayout bottomMenuLayout, topLayout;
    ImageView hideImage, deleteImage, shareImage, selectAllImage;
    TextView selectText;
    FloatingActionButton fab;
    /**
     * Created in onCreate. Both tasks use it from their worker threads to drop a row once its file
     * has been moved or deleted.
     */
    VaultDatabase dbHelper;
    /**
     * Builds grid cells straight from videos. getItem and getItemId return placeholders because
     * every handler here works from the position alone.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when the grid offers no recycled one. A recycled cell still
            // carries the previous item's state, which is why the overlay visibility is set in
            // both branches below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }
            // Forces each cell to a thumbSize square, the same value onCreate gave the grid as its
            // column width.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = thumbSize;
            layoutParams.width = thumbSize;
            convertView.setLayoutParams(layoutParams);
            ImageView grayView = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView selectCheckBox = (ImageView) convertView.findViewById(R.id.checkBox1);
            ImageView imageViewPlay = (ImageView) convertView.findViewById(R.id.imageViewPlay);
            imageViewPlay.setVisibility(View.VISIBLE);
            // Selection is looked up by hidden path, so the overlay stays with the video even
            // after a reload changes its position.
            if (selectedPaths.contains(videos.get(position).getPath())) {
                grayView.setVisibility(View.VISIBLE);
                selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                grayView.setVisibility(View.GONE);
                selectCheckBox.setVisibility(View.GONE);
            }

            ImageView imgThumb = (ImageView) convertView.findViewById(R.id.imageView1);
            try {
                String path = videos.get(position).getPath();
                // Glide loads a frame from the hidden video file. The grey placeholder shows while
                // it loads, and the video placeholder shows if it fails.
                Glide.with(convertView.getContext())
                        .load(new File(path))
                        .centerCrop()
                        .placeholder(R.drawable.ic_placeholder_grey)
                        .error(R.drawable.ic_video_placeholder)
                        .into(imgThumb);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; every caller checks for
     * that.
     */
    MenuItem editMenuItem;
    int primaryColor;
    /**
     * Holds a loaded ad until it is shown, and is null otherwise.
     */
    private InterstitialAd interstitialAd;
    AdView adView;
    /**
     * Opens Activity_Videos_Gallery_Folders for this same folder name. Anything hidden there shows
     * up here through the reload in onResume.
     */
    private OnClickListener onFabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Activity_Videos_Hidden.this, Activity_Videos_Gallery_Folders.class);
            intent.putExtra("FOLDER_NAME", folderName);
            startActivity(intent);
        }
    };
    private int themeIndex;

    /**
     * In selection mode, back leaves the mode instead of closing the screen. It clears both
     * selection lists, reattaches the long-click listener that entering the mode removed, and
     * restores the arrow icon and the edit item. Both tasks and the home button also call this.
     */
    @Override
    public void onBackPressed() {
        // when pressed back button
        if (selectionMode) {
            selectedPaths.clear();
            selectedOldPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;

            fab.show();
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }

        } else {
            finish();
        }
    }

    /**
     * Requests an interstitial and shows it as soon as it arrives, so the ad may appear after the
     * restore has already started. On failure the reference is cleared and nothing is shown.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        showInterstitialAd();
                    }
                });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // The callback is attached after show(). Once the ad reports it is on screen, the
            // reference is dropped so the same ad is never shown twice.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }

    }

    /**
     * Adds or removes the video's hidden path and original path together, then refreshes the
     * counter. For example, 2 selected out of 7 gives "Select Videos (2/7)". The check icon
     * appears only when every video is selected.
     */
    private void toggleSelection(int position) {

        if (selectedPaths.contains(videos.get(position).getPath())) {
            selectedPaths.remove(videos.get(position).getPath());
            selectedOldPaths.remove(videos.get(position).getOldPath());
        } else {
            selectedPaths.add(videos.get(position).getPath());
            selectedOldPaths.add(videos.get(position).getOldPath());
        }

        String title = "Select Videos (" + selectedPaths.size() + "/" + videos.size() + ")";
        selectText.setText(title);

        if (selectedPaths.size() == videos.size()) {
            selectAllImage.setImageResource(R.drawable.ic_check);
        } else {
            selectAllImage.setImageResource(R.drawable.ic_uncheck);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Only the DELETE button starts DeleteVideosTask. The negative button does nothing, leaving
     * selection mode and the selection as they were.
     */
    private void showDeleteConfirmDialog() {
        // Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete video")
                .setMessage("Are you sure you want to delete selected videos?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteVideosTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * An empty selection stops here with a toast, so RestoreVideosTask, created only here, starts
     * with at least one pair of paths.
     */
    private void unhideSelected() {

        if (selectedPaths.size() == 0) {
            Toast.makeText(Activity_Videos_Hidden.this, "No videos selected", Toast.LENGTH_SHORT).show();
        } else {
            new RestoreVideosTask().execute();
        }
    }

    //level 1: for small, level 2: for normal, level 3: for large, level 4: for Xlarge
    private boolean isLargeScreen(Context context) {
        // screenLayout packs several fields together, so the size mask isolates the size bits
        // before the comparison. Large and xlarge screens return true; any other size returns
        // false.
        boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return xlarge || large;
    }

    /**
     * A long press in normal mode enters selection mode and selects the pressed video at once. The
     * long-click listener is detached on entry, so this method runs again only after onBackPressed
     * reattaches it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        if (selectionMode) {
            selectionMode = false;
            fab.show();
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

        } else {
            selectionMode = true;
            fab.hide();
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }

            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }

            toggleSelection(position);
        }

        // Consumed, so the release does not also click the item and toggle it off again.
        return true;
    }

    /**
     * Rebuilds videos from this folder's rows in the videos section, in cursor order. It then
     * refreshes the grid, the empty-state layout and the options menu.
     */
    private void loadVideos() {
        videos = new ArrayList<>();
        Cursor cursor = dbHelper.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);
        // A null cursor, or one with no rows, leaves videos empty, which makes the empty-state
        // layout visible below.
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String oldPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                // This is the cursor's total row count, so every item from one load carries the
                // same value, e.g. 4 for a folder of four videos.
                String countNum = String.valueOf(cursor.getCount());
                String hidden = VaultUtils.getFileName(filePath);
                ImageItem item = new ImageItem(id, hidden, filePath, countNum, oldPath);
                videos.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The adapter is attached on the first load only. Later loads just notify it, because it
        // reads the videos field on every call.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (videos.size() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.GONE);
        }

        // Recreates the options menu, so onCreateOptionsMenu can hide the edit item when the
        // folder is empty.
        invalidateOptionsMenu();

    }

    /**
     * Maps the stored index 0 to 24 onto a style; any other value keeps the activity's default
     * theme. It must run before setContentView, because a theme affects only views inflated after
     * it is set.
     */
    private void applyTheme() {
        if (themeIndex == 0)
            setTheme(R.style.AppThemeForAll);

        if (themeIndex == 1)
            setTheme(R.style.AppThemeForAll1);

        if (themeIndex == 2)
            setTheme(R.style.AppThemeForAll2);

        if (themeIndex == 3)
            setTheme(R.style.AppThemeForAll3);

        if (themeIndex == 4)
            setTheme(R.style.AppThemeForAll4);

        if (themeIndex == 5)
            setTheme(R.style.AppThemeForAll5);

        if (themeIndex == 6)
            setTheme(R.style.AppThemeForAll6);

        if (themeIndex == 7)
            setTheme(R.style.AppThemeForAll7);

        if (themeIndex == 8)
            setTheme(R.style.AppThemeForAll8);

        if (themeIndex == 9)
            setTheme(R.style.AppThemeForAll9);

        if (themeIndex == 10)
            setTheme(R.style.AppThemeForAll10);

        if (themeIndex == 11)
            setTheme(R.style.AppThemeForAll11);

        if (themeIndex == 12)
            setTheme(R.style.AppThemeForAll12);

        if (themeIndex == 13)
            setTheme(R.style.AppThemeForAll13);

        if (themeIndex == 14)
            setTheme(R.style.AppThemeForAll14);

        if (themeIndex == 15)
            setTheme(R.style.AppThemeForAll15);

        if (themeIndex == 16)
            setTheme(R.style.AppThemeForAll16);

        if (themeIndex == 17)
            setTheme(R.style.AppThemeForAll17);

        if (themeIndex == 18)
            setTheme(R.style.AppThemeForAll18);

        if (themeIndex == 19)
            setTheme(R.style.AppThemeForAll19);

        if (themeIndex == 20)
            setTheme(R.style.AppThemeForAll20);

        if (themeIndex == 21)
            setTheme(R.style.AppThemeForAll21);

        if (themeIndex == 22)
            setTheme(R.style.AppThemeForAll22);

        if (themeIndex == 23)
            setTheme(R.style.AppThemeForAll23);

        if (themeIndex == 24)
            setTheme(R.style.AppThemeForAll24);
    }

    /**
     * Passes the hidden paths as they are. If nothing is selected, the list handed over is empty.
     */
    private void shareSelected() {
        VaultUtils.shareVideoPaths(this, selectedPaths);
    }

    /**
     * The banner is made visible only once an ad has loaded. It is loaded only when onCreate's
     * online and no-upgrade check passes; otherwise adView stays null and the lifecycle hooks skip
     * it.
     */
    private void loadBannerAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Dispatches the bottom-menu buttons, which are visible only in selection mode and act on the
     * current selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layHide:
                // The interstitial is requested only when the device is online and no
                // upgrade value is stored. The restore starts right away either way.
                if (VaultUtils.isNetworkConnected(Activity_Videos_Hidden.this) && VaultUtils.getStringPref(Activity_Videos_Hidden.this, AppConstants.prefProAppUpgrade, "").equals(""))
                    loadInterstitialAd();
                unhideSelected();
                break;

            case R.id.layDelete:
                // show delete confirm dialog
                showDeleteConfirmDialog();
                break;

            case R.id.layShare:
                // Sharing leaves selection mode and the selection unchanged.
                shareSelected();
                break;

        }
    }

    /**
     * Theme preferences must be read and applied before setContentView. Every view lookup comes
     * after that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);
        primaryColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();

        setContentView(R.layout.vault_activity_images_hidden);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dbHelper = new VaultDatabase(this);

        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);

        fab = findViewById(R.id.fab);
        // A single-entry ColorStateList tints the button with the stored primary colour.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{primaryColor}));
        fab.setOnClickListener(onFabClickListener);

        Bundle extras = getIntent().getExtras();
        // Without extras, folderName stays empty and the title is left unchanged.
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        TextView textViewNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
        textViewNoPhoto.setText(getResources().getString(R.string.strNoHiddenVideosFoundTapToHideOne));
        imageViewNoPhoto.setBackgroundResource(R.drawable.ic_video_no);

        boolean isLarge = isLargeScreen(Activity_Videos_Hidden.this);
        // Large and xlarge screens get 5 columns; all others get 3.
        int itemsPerRow = isLarge ? 5 : 3;
        int gap = ApplicationOwnGallery.dpToPx(1);
        int screenWidth = ApplicationOwnGallery.displaySize.x;
        // Cells fill the screen width with one gap before each column and one after the last. For
        // a 1080 px screen, 3 columns and a 3 px gap: (1080 - 4 * 3) / 3 = 356 px per cell.
        thumbSize = (screenWidth - (itemsPerRow + 1) * gap) / itemsPerRow;
        gridView.setColumnWidth(thumbSize);
        // In selection mode a tap toggles the video. Otherwise it opens the single-video screen
        // with the folder name and the tapped position.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(Activity_Videos_Hidden.this, Activity_Videos_Hidden_Single.class);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(this);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
        // Reads the same colour preference again, into a local that shadows the primaryColor
        // field; both hold the same value.
        int primaryColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenuLayout.setBackgroundColor(primaryColor);
        bottomMenuLayout.setVisibility(View.GONE);

        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);

        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);

        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);

        selectText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllImage = findViewById(R.id.imageViewSelectAll);
        selectAllImage.setImageResource(R.drawable.ic_uncheck);

        hideImage = (ImageView) findViewById(R.id.imageViewHide);
        deleteImage = (ImageView) findViewById(R.id.imageViewDelete);
        shareImage = (ImageView) findViewById(R.id.imageViewShare);

        // The three bottom-menu icons are tinted white so they stand out on the primary-coloured
        // bar.
        hideImage.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteImage.setColorFilter(Color.parseColor("#FFFFFF"));
        shareImage.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between all and none. When every video is already selected, both lists
                // are replaced by empty ones.
                if (selectedPaths.size() == videos.size()) {

                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();

                    selectAllImage.setImageResource(R.drawable.ic_uncheck);

                } else {

                    // Both lists are rebuilt from videos in order, so each index pairs a hidden
                    // path with its original path. New lists replace the old ones instead of being
                    // cleared.
                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    for (int i = 0; i < videos.size(); i++) {
                        selectedPaths.add(videos.get(i).getPath());
                        selectedOldPaths.add(videos.get(i).getOldPath());
                    }

                    selectAllImage.setImageResource(R.drawable.ic_check);
                }

                String title = "Select Videos (" + selectedPaths.size() + "/" + videos.size() + ")";
                selectText.setText(title);

                adapter.notifyDataSetChanged();
            }
        });

        ((TextView) findViewById(R.id.textViewHide)).setText(getResources().getString(R.string.strUnhide));
        // The hide button is reused here as an unhide button, with its label and icon swapped.
        hideImage.setImageResource(R.drawable.ic_unlock);

        // Ads are loaded only when the device is online and no upgrade value is stored.
        if (VaultUtils.isNetworkConnected(Activity_Videos_Hidden.this) && VaultUtils.getStringPref(Activity_Videos_Hidden.this, AppConstants.prefProAppUpgrade, "").equals("")) {
            loadBannerAd();
        }

    }

    /**
     * The first item of menu_edit is taken as the edit item and kept so selection mode can hide
     * it. It is shown only when the folder has videos.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);
        if (videos.size() == 0) {
            editMenuItem.setVisible(false);
        } else {
            editMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Destroys the banner before the activity goes away. adView is null when no banner was
        // requested.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The home button goes through onBackPressed, so in selection mode it acts as the close button
     * whose icon was set on entry.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:

                // Edit enters selection mode without selecting anything. The counter shows the
                // current selection, which normally starts empty because leaving the mode clears
                // it.
                if (!selectionMode) {

                    selectionMode = true;
                    fab.hide();
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }

                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }

                    String title = "Select Videos (" + selectedPaths.size() + "/" + videos.size() + ")";
                    selectText.setText(title);

                    selectAllImage.setImageResource(R.drawable.ic_uncheck);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        // Pauses and resumes the banner with the activity, only when one was requested.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-state layout is shown first, and loadVideos hides it if any rows come back.
        // Reloading on every resume picks up videos hidden or restored in the screens this
        // activity opens.
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadVideos();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Deletes the selected hidden files on a worker thread behind a dialog that cannot be
     * cancelled, then reloads the list and leaves selection mode.
     */
    private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            loadVideos();
            // Clears the selection and leaves selection mode, the mode the delete button was
            // pressed in.
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Videos_Hidden.this);
            progressDialog.setTitle("Deleting video");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean isSuccess = false;
            // A file's database row is removed only if the file itself was deleted, so a file that
            // could not be deleted stays listed after the reload. The returned value holds only
            // the last file's result; onPostExecute does not read it.
            for (int i = 0; i < selectedPaths.size(); i++) {
                String videoPath = selectedPaths.get(i);
                File hiddenFile = new File(videoPath);
                isSuccess = hiddenFile.delete();
                if (isSuccess) {
                    dbHelper.deleteHiddenFile(videoPath);
                }
            }

            return isSuccess;
        }

    }

    /**
     * Moves each selected hidden video back to its original path, by rename where possible and
     * otherwise by copying and then deleting the hidden file. A donut dialog shows byte progress.
     * Progress values travel as strings: item number, total bytes, copied bytes.
     */
    private class RestoreVideosTask extends AsyncTask<String, String, Boolean> {

        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView titleText, subText, numberText;
        long totalBytes = 0, copiedBytes = 0, lastProgressTime = 0;

        @Override
        protected void onPostExecute(Boolean result) {
            // New empty lists drop the selection before the reload, so no stale path stays
            // checked. onBackPressed then leaves selection mode.
            selectedPaths = new ArrayList<>();
            selectedOldPaths = new ArrayList<>();
            loadVideos();
            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            onBackPressed();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String itemNumber = values[0];
                String totalSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
                String copiedSize = VaultUtils.formatByteSize(Long.parseLong(values[2]));

                // Percent of all bytes moved: 50 MB of 200 MB gives 50 * 100 / 200 = 25.
                // Multiplying before dividing keeps integer division from rounding to 0. A total
                // of zero throws, and the catch leaves the dialog as it was.
                long percent = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
                donutProgress.setProgress((int) percent);
                subText.setText(copiedSize.concat("/").concat(totalSize));
                // The denominator is read from selectedPaths on each update, e.g. "2/5" while the
                // second of five videos is being moved.
                numberText.setText(itemNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(Activity_Videos_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);

            titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.decrypting));

            subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // The total is summed from the hidden files before any work starts. File.length()
            // returns 0 for a missing file, so the total covers only files that exist.
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalBytes = totalBytes + new File(selectedPaths.get(i)).length();
            }

            donutProgress.setMax(100);
            String totalSize = VaultUtils.formatByteSize(totalBytes);
            subText.setText("0/".concat(totalSize));
            // The file counter starts at 1 because the first video is about to be processed.
            numberText.setText("1/".concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            OutputStream out = null;
            InputStream in = null;
            DocumentFile outDocument = null;
            // Index i pairs selectedPaths with selectedOldPaths: each restore takes its
            // destination from the same position.
            for (int i = 0; i < selectedPaths.size(); i++) {
                boolean isSuccess = false;
                String videoPath = selectedPaths.get(i);
                File hiddenFile = new File(videoPath);

                // restore file name
                String restorePath = selectedOldPaths.get(i);

                // restore folder
                File folder = new File(restorePath).getParentFile();
                // The original parent folders are recreated if they no longer exist. The result of
                // mkdirs is only logged.
                if (folder != null) {
                    if (!folder.exists()) {
                        boolean mkdir = folder.mkdirs();
                        Log.d("PARENT", String.valueOf(mkdir));
                    }
                }

                String fileName = VaultUtils.getFileName(restorePath);

                // restore path
                File restoredFile = new File(restorePath);
                // Only locations 0 and 1 are handled. For any other value neither branch runs,
                // isSuccess stays false, and the file and its row are left as they are.
                int location = VaultUtils.isExternalStoragePath(Activity_Videos_Hidden.this, restorePath);

                // Location 0 uses a single rename. Bytes are counted before the attempt, so
                // progress advances even if the rename fails. The continue skips the shared tail
                // below, which would otherwise scan the file and delete the row a second time.
                if (location == 0) {
                    copiedBytes = copiedBytes + new File(videoPath).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    isSuccess = hiddenFile.renameTo(restoredFile);
                    if (isSuccess) {
                        // scan file
                        VaultUtils.scanMediaFile(Activity_Videos_Hidden.this, restorePath);
                        // remove from database
                        dbHelper.deleteHiddenFile(videoPath);
                    }
                    continue;
                } else if (location == 1) {
                    // Location 1 tries a rename first. If the file moved, its length is read at
                    // the new path, and the shared tail below scans it and drops its row.
                    isSuccess = hiddenFile.renameTo(restoredFile);
                    if (isSuccess) {
                        copiedBytes = copiedBytes + restoredFile.length();
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                    } else {
                        // rename failed: copy the file, then delete the hidden one
                        boolean writeSuccess = true;

                        // With no stored tree URI, the copy uses plain file streams. Otherwise it
                        // writes through a document created in the destination folder, via the
                        // content resolver.
                        String treeUri = VaultUtils.getStringPref(Activity_Videos_Hidden.this, AppConstants.prefExtUriTree, "");
                        if (treeUri.equals("")) {
                            try {
                                in = new FileInputStream(videoPath);
                                out = new FileOutputStream(restorePath);

                                // Copies in 8 KB chunks. copiedBytes grows with each chunk, so the
                                // donut keeps moving within one large file.
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, read);
                                    copiedBytes = copiedBytes + read;
                                    // Throttle progress updates
                                    long time = System.currentTimeMillis();
                                    // lastProgressTime starts at 0, so the first chunk always
                                    // publishes. After that, an update is published only when more
                                    // than 500 ms have passed
                                    // since the last one.
                                    long elapsed = time - lastProgressTime;
                                    if (elapsed > 500) {
                                        lastProgressTime = time;
                                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                    }
                                }
                                in.close();
                                in = null;

                                out.close();
                                out = null;

                            } catch (IOException e) {
                                writeSuccess = false;
                                e.printStackTrace();
                            } finally {
                                // Streams an error left open are closed before the next item.
                                try {
                                    if (in != null) in.close();
                                    if (out != null) out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                in = null;
                                out = null;
                            }
                        } else {
                            try {
                                // The destination folder is the path up to the last slash, e.g.
                                // /storage/card/Movies/clip.mp4 gives /storage/card/Movies.
                                // fileName, clip.mp4 here, becomes the new document's name.
                                String outDirPath = restorePath.substring(0, restorePath.lastIndexOf("/"));
                                outDocument = VaultUtils.findDocumentFile(outDirPath, Activity_Videos_Hidden.this)
                                        .createFile("", fileName);
                                // A null document or a null output stream marks the copy as
                                // failed, so the hidden file is kept.
                                if (outDocument != null) {
                                    in = new FileInputStream(videoPath);
                                    out = getContentResolver().openOutputStream(outDocument.getUri());
                                    if (out != null) {

                                        byte[] buffer = new byte[8192];
                                        int read;
                                        while ((read = in.read(buffer)) > 0) {
                                            out.write(buffer, 0, read);
                                            copiedBytes = copiedBytes + read;
                                            // Throttle progress updates
                                            long time = System.currentTimeMillis();
                                            // lastProgressTime is a task field, so the 500 ms
                                            // throttle carries across files and across both copy
                                            // branches.
                                            long elapsed = time - lastProgressTime;
                                            if (elapsed > 500) {
                                                lastProgressTime = time;
                                                publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
                                            }
                                        }
                                        in.close();
                                        in = null;

                                        out.close();
                                        out = null;
                                    } else {
                                        writeSuccess = false;
                                    }
                                } else {
                                    writeSuccess = false;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                writeSuccess = false;
                            }
                        }
                        // The hidden file is deleted only after a complete copy, and the restore
                        // counts as a success only if that delete works. Otherwise both files stay
                        // and the database row remains.
                        if (writeSuccess) {
                            boolean del = hiddenFile.delete();
                            if (del) {
                                isSuccess = true;
                            }

                        }
                    }
                }

                // Shared tail for location 1: the media scanner is told about the restored file
                // and its database row is removed.
                if (isSuccess) {
                    // scan file
                    VaultUtils.scanMediaFile(Activity_Videos_Hidden.this, restorePath);
                    // remove from database
                    dbHelper.deleteHiddenFile(videoPath);
                }
            }

            // Always false; onPostExecute ignores the result.
            return false;
        }

    }
}
