/*
 * Shows the images that the media store lists directly inside one folder as a grid of square
 * thumbnails, and lets the user select some to share, delete or move into the vault. Each onResume
 * runs LoadImagesTask, which rebuilds imagePaths. A long press or the edit item enters a selection
 * mode that fills selectedPaths, and the bottom menu then starts DeleteImagesTask or
 * MoveImagesTask. Both tasks work in the background and remove the paths they handled from both
 * lists in onPostExecute. When a delete fails with no saved tree, or a storage-mode-1 hide fails,
 * the document-tree picker is offered; its result saves the grant, and moveSelectedFromSdCard then
 * finishes the selection through it, with deletePending telling it whether to delete or hide. Ads
 * load only with a network and an empty upgrade pref.
 */
package com.dev.mediavault.vault.images;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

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
import com.squareup.picasso.Picasso;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * The activity is its own long-click and bottom-menu click listener, while plain item clicks use
 * an anonymous listener set in onCreate. State sits in package-private fields shared with the
 * inner AsyncTask classes, whose onPostExecute methods write back into imagePaths and
 * selectedPaths on the UI thread.
 */
public class Activity_Images_Gallery_Images extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Directory whose direct children are listed. It comes from the FOLDER_PATH extra, is compared
     * by exact string equality with each image's parent directory, and is passed to VaultUtils to
     * choose the storage mode and find the document tree.
     */
    String folderPath = "";
    String folderName = "";
    /**
     * Paths shown in the grid, newest modification first. A grid position indexes this list, and
     * LoadImagesTask replaces the whole list on every resume.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Paths the user has picked, each taken from imagePaths. Select-all swaps in a new copy of
     * imagePaths, so later removals from one list leave the other unchanged.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();

    GridView gridView;
    VaultDatabase database;

    SharedPreferences preferences;
    int themeIndex;
    /**
     * Computed once in onCreate and read by MoveImagesTask, where 0 and 1 take different move
     * routes; DeleteImagesTask computes its own copy.
     */
    int storageMode = 0;

    LinearLayout topLayout;
    LinearLayout bottomMenuLayout;

    LinearLayout hideLayout;
    LinearLayout deleteLayout;
    LinearLayout shareLayout;

    ImageView hideIcon;
    ImageView deleteIcon;
    ImageView shareIcon;

    ImageView selectAllIcon;

    TextView selectCountText;


    /**
     * First options-menu item, hidden during selection. It stays null until onCreateOptionsMenu
     * runs, which is why each use checks for null first.
     */
    MenuItem optionsMenuItem;

    /**
     * Decides what a tap does: true toggles the image in the selection, false opens the
     * single-image screen.
     */
    boolean selectionMode = false;
    // True when a failed delete, not a failed hide, asked for the tree grant.
    boolean deletePending = false;
    /**
     * Side length in pixels of each square cell. onCreate replaces this default with a width
     * computed from the screen before LoadImagesTask first sets the adapter.
     */
    int thumbnailSize = 100;

    private InterstitialAd interstitialAd;

    AdView adView;

    /**
     * Adapter over imagePaths. Only getCount and getView carry data; getItem and getItemId return
     * fixed values because the click handlers look up imagePaths by position directly.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled cell is reused as it is; only a new cell is inflated.
            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }


            // Every cell is forced square at thumbnailSize, for example 356 by 356 pixels on a
            // 1080-pixel-wide three-column screen.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            convertView.setLayoutParams(layoutParams);

            ImageView imageViewSelect = convertView.findViewById(R.id.imageView2);
            ImageView imageViewCheck = convertView.findViewById(R.id.checkBox1);

            // The overlay and check mark are set from selectedPaths on every bind, so
            // notifyDataSetChanged after a selection change redraws them.
            if (selectedPaths.contains(imagePaths.get(position))) {
                imageViewSelect.setVisibility(View.VISIBLE);
                imageViewCheck.setVisibility(View.VISIBLE);
            } else {
                imageViewSelect.setVisibility(View.GONE);
                imageViewCheck.setVisibility(View.GONE);
            }

            ImageView imageViewThumbnail = convertView.findViewById(R.id.imageView1);

            try {

                String path = imagePaths.get(position);
                File file = new File(path);

                // Picasso decodes in the background to 256 by 256 with a centre crop, so a large
                // photo is not held at full size for a thumbnail. The grey placeholder shows while
                // loading, and the error drawable shows if the file can't be decoded.
                Picasso.get()
                        .load(file)
                        .placeholder(R.drawable.ic_placeholder_grey)
                        .error(R.drawable.ic_image_placeholder)
                        .resize(256, 256)
                        .centerCrop()
                        .into(imageViewThumbnail);

            } catch (Exception exp) {
                exp.printStackTrace();
            }

            return convertView;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme index is read and applied before setContentView because setTheme only affects
        // views inflated after it.
        preferences = getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        themeIndex = preferences.getInt(AppConstants.prefSelectedAppNumber, 0);
        applyTheme();
        setContentView(R.layout.vault_activity_images_gallery_images);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            folderName = extras.getString("FOLDER_NAME");

            // A missing FOLDER_PATH becomes an empty string, so the later contains and equals
            // calls have a non-null value to work on.
            folderPath = extras.getString("FOLDER_PATH");

            if (folderPath == null) {
                folderPath = "";
            }

            // The title is the last path segment; for example "/storage/emulated/0/DCIM/Camera"
            // gives "Camera". A path without a slash keeps the default title.
            if (folderPath.contains("/")) {
                String title = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                setTitle(title);
            }
        }

        database = new VaultDatabase(this);

        storageMode = VaultUtils.isExternalStoragePath(this, folderPath);
        gridView = findViewById(R.id.gridView1);


        // The cell size is the screen width minus one spacing gap on each side of each column,
        // split evenly. Example: a width of 1080 with 1 dp = 3 px and 3 columns gives (1080 - 4 ×
        // 3) / 3 = 356 pixels.
        int thumbSpacing;
        thumbSpacing = ApplicationOwnGallery.dpToPx(1.0f);
        int numColumns = isTablet(this) ? 5 : 3;
        thumbnailSize = ((ApplicationOwnGallery.displaySize.x) - ((numColumns + 1) * thumbSpacing)) / numColumns;

        gridView.setColumnWidth(thumbnailSize);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles this path, updates the count text and the
                // select-all icon, then redraws. Example: with 3 of 10 picked, a tap on an
                // unpicked image shows "Select Images (4/10)".
                if (selectionMode) {

                    if (selectedPaths.contains(imagePaths.get(position))) {
                        selectedPaths.remove(imagePaths.get(position));
                    } else {
                        selectedPaths.add(imagePaths.get(position));
                    }

                    String text = "Select Images (" + selectedPaths.size() + "/" + imagePaths.size() + ")";
                    selectCountText.setText(text);


                    // The icon is checked only when every image is picked. Comparing counts is
                    // enough because selectedPaths holds only entries of imagePaths, without
                    // duplicates.
                    if (selectedPaths.size() == imagePaths.size()) {
                        selectAllIcon.setImageResource(R.drawable.ic_check);
                    } else {
                        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                    }

                    imageAdapter.notifyDataSetChanged();

                } else {
                    // Outside selection mode a tap opens the single-image screen at this position
                    // and passes the folder extras on with it.
                    Intent intent = new Intent(Activity_Images_Gallery_Images.this, Activity_Images_Gallery_Images_Single.class);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("FOLDER_PATH", folderPath);

                    startActivity(intent);
                }
            }
        });

        gridView.setOnItemLongClickListener(this);


        // The top bar and bottom menu start hidden and appear only in selection mode.
        topLayout = findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);


        bottomMenuLayout = findViewById(R.id.layBottomMenu);
        // The bottom menu takes the saved app colour, or colorPrimary when none is saved.
        int appColor = preferences.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenuLayout.setBackgroundColor(appColor);
        bottomMenuLayout.setVisibility(View.GONE);


        hideLayout = findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);


        selectCountText = findViewById(R.id.textViewSelectImages);
        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);

        hideIcon = findViewById(R.id.imageViewHide);
        deleteIcon = findViewById(R.id.imageViewDelete);
        shareIcon = findViewById(R.id.imageViewShare);

        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A full selection is cleared, and so is the 0-of-0 case, because the sizes are
                // equal. Any smaller selection becomes a copy of every path.
                if (selectedPaths.size() == imagePaths.size()) {

                    selectedPaths = new ArrayList<String>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);

                } else {

                    selectedPaths = new ArrayList<String>(imagePaths);
                    selectAllIcon.setImageResource(R.drawable.ic_check);

                }

                String text = "Select Images (" + selectedPaths.size() + "/" + imagePaths.size() + ")";
                selectCountText.setText(text);

                imageAdapter.notifyDataSetChanged();
            }
        });

        // The banner is requested only with a network and an empty upgrade pref. Otherwise adView
        // stays null, and the lifecycle methods below skip it.
        if (VaultUtils.isNetworkConnected(this)) {

            String appUpgradeStatus = VaultUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.prefProAppUpgrade, "");

            if (appUpgradeStatus.equals("")) {

                loadBannerAd();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up, or the close icon shown in selection mode, goes through onBackPressed, so in
            // selection mode it leaves selection instead of finishing.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            // Edit enters selection mode with nothing picked. It repeats the UI steps of a long
            // press without adding an item, and it detaches the long-click listener until
            // onBackPressed restores it.
            case R.id.action_edit: {

                if (!selectionMode) {
                    selectionMode = true;

                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);

                    gridView.setOnItemLongClickListener(null);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }

                    if (optionsMenuItem != null) {
                        optionsMenuItem.setVisible(false);
                    }

                    String text = "Select Images (" + selectedPaths.size() + "/" + imagePaths.size() + ")";
                    selectCountText.setText(text);
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);

                }

                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies one of 25 styles for indexes 0 to 24; any other value leaves the manifest theme in
     * place.
     */
    private void applyTheme() {

        if (themeIndex == 0) setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1) setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2) setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3) setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4) setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5) setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6) setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7) setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8) setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9) setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10) setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11) setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12) setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13) setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14) setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15) setTheme(R.style.AppThemeForAll15);
        if (themeIndex == 16) setTheme(R.style.AppThemeForAll16);
        if (themeIndex == 17) setTheme(R.style.AppThemeForAll17);
        if (themeIndex == 18) setTheme(R.style.AppThemeForAll18);
        if (themeIndex == 19) setTheme(R.style.AppThemeForAll19);
        if (themeIndex == 20) setTheme(R.style.AppThemeForAll20);
        if (themeIndex == 21) setTheme(R.style.AppThemeForAll21);
        if (themeIndex == 22) setTheme(R.style.AppThemeForAll22);
        if (themeIndex == 23) setTheme(R.style.AppThemeForAll23);
        if (themeIndex == 24) setTheme(R.style.AppThemeForAll24);

    }


    /**
     * Passes the current selection to VaultUtils as it is, even when it is empty.
     */
    private void shareSelectedImages() {

        VaultUtils.shareImagePaths(this, selectedPaths);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            // A long press outside selection mode picks the pressed image and enters selection
            // mode, then detaches itself so a second long press can't add the same path again.
            selectedPaths.add(imagePaths.get(position));

            imageAdapter.notifyDataSetChanged();

            selectionMode = true;

            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);


            gridView.setOnItemLongClickListener(null);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }

            if (optionsMenuItem != null) {
                optionsMenuItem.setVisible(false);
            }


            String text = "Select Images (" + selectedPaths.size() + "/" + imagePaths.size() + ")";
            selectCountText.setText(text);

        }

        // The long press is consumed, so no item click follows it and toggles the image off again.
        return true;
    }

    /**
     * Routes bottom-menu taps: delete asks for confirmation first, hide may also start an ad load,
     * and share passes on the selection.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.layDelete: {

                showDeleteConfirmDialog();

            }
            break;

            case R.id.layHide: {

                if (VaultUtils.isNetworkConnected(this)) {
                    String appUpgradeStatus = VaultUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.prefProAppUpgrade, "");
                    if (appUpgradeStatus.equals("")) {

                        // The ad loads in the background and is shown whenever it arrives, and the
                        // hide below starts without waiting for it.
                        loadInterstitialAd();
                    }
                }

                hideSelectedImages();

            }
            break;

            case R.id.layShare: {
                shareSelectedImages();
            }
            break;

        }
    }


    /**
     * Rebuilds the image list for folderPath. onPreExecute shows a non-cancelable dialog,
     * doInBackground queries the media store, and onPostExecute swaps the result into imagePaths
     * and removes the dialog.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        ContentResolver contentResolver;
        ArrayList<String> paths = new ArrayList<String>();

        @Override
        protected String doInBackground(String... params) {
            // The scan fills a list of its own. The adapter reads imagePaths on the UI thread, so
            // onPostExecute swaps the new list in there before it refreshes the grid.

            contentResolver = getContentResolver();
            // The whole external image table is queried, newest DATE_MODIFIED first, with no
            // selection. The folder filter is applied row by row in the loop below.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.TITLE,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.DATE_MODIFIED},

                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {

                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        // Only direct children match. Example: "/a/DCIM/Camera/x.jpg" has the
                        // parent "/a/DCIM/Camera" and matches that folderPath, while
                        // "/a/DCIM/Camera/old/y.jpg" does not.
                        String pathWithoutFile = path.substring(0, path.lastIndexOf("/"));

                        if (pathWithoutFile.equals(folderPath)) {
                            paths.add(path);
                        }

                    } while (cursor.moveToNext());
                }
            }

            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            imagePaths = paths;
            // The first finished scan sets the adapter, and later scans only refresh it.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(imageAdapter);
            } else {
                imageAdapter.notifyDataSetChanged();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty folder closes the screen, including when a resume finds every image gone.
            if (imagePaths.size() == 0) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Each resume rescans, so images removed while another screen was open drop out of the grid
     * when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        LoadImagesTask loadImagesTask = new LoadImagesTask();
        loadImagesTask.execute();

        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // In selection mode, back clears the selection, hides the menus, restores the long-click
        // listener and the arrow icon, and shows the menu item again. Outside selection mode it
        // finishes.
        if (selectionMode) {
            selectedPaths.clear();
            imageAdapter.notifyDataSetChanged();
            selectionMode = false;

            bottomMenuLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

            gridView.setOnItemLongClickListener(this);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }

            if (optionsMenuItem != null) {
                optionsMenuItem.setVisible(true);
            }

        } else {

            finish();
        }

        // An empty list finishes even when back only left selection mode, for example after
        // moveSelectedFromSdCard removed the last paths.
        if (imagePaths.size() == 0) {
            finish();
        }

    }


    /**
     * Deletion starts only from the positive button; the negative button just closes the dialog.
     */
    private void showDeleteConfirmDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Delete image").setMessage("Are you sure you want to delete selected images?").setPositiveButton("DELETE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteImagesTask deleteImagesTask = new DeleteImagesTask();
                        deleteImagesTask.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }


    /**
     * Deletes the selected files in the background. docFile records whether a document tree was
     * found during the loop, and onPostExecute uses that to decide whether to offer the picker.
     */
    private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;
        DocumentFile docFile;
        /**
         * This copy is set in onPreExecute, on the UI thread, before the loop reads it.
         */
        int storageMode = 0;
        ArrayList<String> deletedPaths = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(String... params) {

            boolean deleted = false;
            // False when nothing is selected or when any file could not be deleted.
            boolean allDeleted = selectedPaths.size() > 0;

            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                String fileName = VaultUtils.getFileName(path);

                // Mode 0 tries only File.delete. Any other mode falls back to the document tree
                // for folderPath when the plain delete fails, and finds the file there by its full
                // name.
                if (storageMode == 0) {
                    File imageFile = new File(path);
                    deleted = imageFile.delete();
                } else {
                    File imageFile = new File(path);
                    deleted = imageFile.delete();

                    if (!deleted) {

                        docFile = VaultUtils.findDocumentFile(folderPath, Activity_Images_Gallery_Images.this);

                        if (docFile != null) {
                            DocumentFile file = docFile.findFile(fileName);

                            if (file != null) {
                                deleted = file.delete();
                            }
                        }
                    }
                }

                // For each deleted file, the media scanner is told about the path so its media
                // store entry can go, and the path is kept for onPostExecute.
                if (deleted) {

                    VaultUtils.scanMediaFile(Activity_Images_Gallery_Images.this, path);
                    deletedPaths.add(path);
                }
                // One failure makes the whole result false. For example, 3 deleted and 1 left
                // returns false while deletedPaths still holds the 3.
                allDeleted &= deleted;

            }

            return allDeleted;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The deleted paths leave the grid and the selection here, on the UI thread.
            imagePaths.removeAll(deletedPaths);
            selectedPaths.removeAll(deletedPaths);
            imageAdapter.notifyDataSetChanged();

            // Full success clears the selection, then either finishes when no images remain or
            // leaves selection mode through onBackPressed.
            if (success) {

                selectedPaths.clear();
                imageAdapter.notifyDataSetChanged();

                if (imagePaths.size() == 0) {

                    finish();

                } else {
                    onBackPressed();
                }

            } else {

                // On failure the picker tutorial is offered only if no tree was found and none is
                // saved, and deletePending tells moveSelectedFromSdCard to delete rather than
                // hide. The failed paths stay selected.
                if (docFile == null && VaultUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.prefExtUriTree, "").equals("")) {
                    deletePending = true;
                    showWriteAccessTutorial();
                }

                Toast.makeText(Activity_Images_Gallery_Images.this, "Unable to delete", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Gallery_Images.this);
            progressDialog.setTitle("Deleting images");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            storageMode = VaultUtils.isExternalStoragePath(Activity_Images_Gallery_Images.this, folderPath);

        }
    }

    /**
     * An empty selection gets a toast, and no task starts.
     */
    private void hideSelectedImages() {

        if (selectedPaths.size() == 0) {
            Toast.makeText(this, "No images selected", Toast.LENGTH_SHORT).show();
        } else {

            MoveImagesTask moveImagesTask = new MoveImagesTask();
            moveImagesTask.execute();
        }
    }

    /**
     * Moves the selected images into the vault behind a donut progress dialog. onPreExecute sums
     * totalBytes, doInBackground raises copiedBytes as files move and publishes progress, and
     * onPostExecute updates the lists and the mode.
     */
    private class MoveImagesTask extends AsyncTask<String, String, Boolean> {

        Dialog dialog;
        DonutProgress donutProgress;
        TextView titleText;
        TextView subText;
        TextView countText;

        long totalBytes = 0;
        long copiedBytes = 0;
        /**
         * Time of the last publish from the copy loop, used to throttle progress updates.
         */
        long lastUpdateTime = 0;


        /**
         * Set in onPreExecute only in mode 1 with a saved tree URI.
         */
        DocumentFile sourceDocFile = null;
        ArrayList<String> movedPaths = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            boolean allMoved = true;

            String destinationPath = "";

            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                String fileName = VaultUtils.getFileNameWithoutExtension(path);

                // Mode 0 counts the source's bytes and publishes before the rename, then renames
                // the file into the vault directory built from AppConstants on primary external
                // storage.
                if (storageMode == 0) {

                    String sourcePath = path;
                    copiedBytes += (new File(sourcePath)).length();
                    String currentFileNumber = String.valueOf((i + 1));
                    publishProgress(currentFileNumber, String.valueOf(totalBytes), String.valueOf(copiedBytes));

                    String hiddenDirectoryPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix;

                    // The destination name drops the file extension. A name already in the vault
                    // gets a number, e.g. a second "IMG_1" is stored as "IMG_1_1", so the rename
                    // does not overwrite the first.
                    destinationPath = VaultUtils.freeVaultPath(hiddenDirectoryPath, fileName, "");


                    File sourceFile = new File(path);
                    File destinationFile = new File(destinationPath);
                    // renameTo returns false when it can't move the file, for example across file
                    // systems; false here leaves the file unmoved and counted as failed.
                    success = sourceFile.renameTo(destinationFile);


                } else if (storageMode == 1) {

                    // The mode 1 target is the saved external storage path plus the name without
                    // its extension. There is no free-name lookup here as there is in mode 0.
                    destinationPath = preferences.getString(AppConstants.prefExtStoragePath, "") + "/" + fileName;


                    File sourceFile = new File(path);
                    File destinationFile = new File(destinationPath);
                    success = sourceFile.renameTo(destinationFile);
                    boolean copied = false;

                    // A rename that works adds the moved file's whole length in one step.
                    if (success) {

                        copiedBytes += (new File(destinationPath)).length();
                        String currentFileNumber = String.valueOf((i + 1));
                        publishProgress(currentFileNumber, String.valueOf(totalBytes), String.valueOf(copiedBytes));

                    } else {

                        // Fall back to copying the file and deleting the original
                        try (InputStream in = new FileInputStream(path);
                             OutputStream out = new FileOutputStream(destinationPath)) {

                            // The copy goes in 1 KB chunks, and each chunk is added to
                            // copiedBytes.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);


                                copiedBytes += read;

                                long currentTime = System.currentTimeMillis();

                                // Progress is published at most once per 500 ms,
                                // so the UI thread isn't flooded by 1 KB writes.
                                if (currentTime - lastUpdateTime > 500) {

                                    lastUpdateTime = currentTime;

                                    String currentFileNumber = String.valueOf((i + 1));
                                    publishProgress(currentFileNumber, String.valueOf(totalBytes), String.valueOf(copiedBytes));

                                }
                            }
                            in.close();
                            out.close();
                            // copied is set only when the loop reached the end of the source
                            // without an exception, so a partial copy never leads to the source
                            // being deleted.
                            copied = true;

                            // After a full copy the source is removed with a plain delete; if that
                            // fails, the document tree is tried below.
                            File f = new File(path);
                            success = f.delete();

                        } catch (FileNotFoundException fnf) {
                            fnf.printStackTrace();

                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                    }


                    // sourceDocFile is non-null only in mode 1 with a saved tree URI (see
                    // onPreExecute). Only a source whose copy finished is deleted through it.
                    if (!success && copied) {

                        if (sourceDocFile != null) {
                            DocumentFile file = sourceDocFile.findFile(VaultUtils.getFileName(path));

                            if (file != null) {
                                success = file.delete();
                            }
                        }
                    }
                }

                // Each moved file gets a media rescan of its old path and a database row linking
                // the original path, the vault path and the folder name, and its path is kept for
                // onPostExecute.
                if (success) {

                    VaultUtils.scanMediaFile(Activity_Images_Gallery_Images.this, path);
                    database.insertHiddenFile(path, destinationPath, folderName, AppConstants.imagesFolderName);
                    movedPaths.add(path);

                }
                // allMoved becomes false at the first failure, while the files that did move stay
                // recorded.
                allMoved &= success;

            }

            return allMoved;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The moved paths leave the grid and the selection here, on the UI thread.
            imagePaths.removeAll(movedPaths);
            selectedPaths.removeAll(movedPaths);
            imageAdapter.notifyDataSetChanged();

            // A mode 1 failure keeps the files that were not moved selected and offers the tree
            // picker. After access is granted, moveSelectedFromSdCard finishes those whose vault
            // copy is complete.
            if (storageMode == 1 && !success) {
                deletePending = false;
                showWriteAccessTutorial();
            } else {
                // In every other case a failure shows a toast, the whole selection is dropped, and
                // the screen finishes if no images remain or otherwise leaves selection mode.
                if (!success) {
                    Toast.makeText(Activity_Images_Gallery_Images.this, "Unable to hide", Toast.LENGTH_SHORT).show();
                }
                selectedPaths = new ArrayList<String>();
                imageAdapter.notifyDataSetChanged();

                if (imagePaths.size() == 0) {
                    finish();
                } else {
                    onBackPressed();
                }
            }

            // The progress dialog is dismissed after the branches, so the tutorial dialog opens
            // while it is still showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }


        @Override
        protected void onProgressUpdate(String... values) {

            try {

                // The values are the file number, total bytes and copied bytes as strings.
                // Example: 2,500,000 of 10,000,000 gives 25 percent. A total of 0 makes the
                // division throw ArithmeticException, which the catch absorbs, leaving the dialog
                // unchanged.
                String currentFileNumber = values[0];
                String totalSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
                String copiedSize = VaultUtils.formatByteSize(Long.parseLong(values[2]));

                long progress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);

                donutProgress.setProgress((int) progress);

                subText.setText(copiedSize.concat("/").concat(totalSize));
                // The denominator is the current selection size, which is unchanged during the
                // run.
                countText.setText(currentFileNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }


        @Override
        protected void onPreExecute() {
            dialog = new Dialog(Activity_Images_Gallery_Images.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            dialog.setCancelable(false);
            donutProgress = dialog.findViewById(R.id.donut_progress);
            titleText = dialog.findViewById(R.id.textViewTitle);
            subText = dialog.findViewById(R.id.textViewSubText);
            countText = dialog.findViewById(R.id.textViewNumberOfFiles);


            // The total is recomputed from the current file lengths before the background work
            // starts; File.length gives 0 for a missing file.
            totalBytes = 0;

            for (int i = 0; i < selectedPaths.size(); i++) {
                totalBytes += (new File(selectedPaths.get(i))).length();
            }

            donutProgress.setMax(100);
            subText.setText("0/".concat(VaultUtils.formatByteSize(totalBytes)));
            countText.setText("1/".concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0);

            dialog.show();

            // The source tree is looked up only in mode 1 with a saved tree URI, so mode 0 never
            // deletes through a document.
            String treeUri = VaultUtils.getStringPref(Activity_Images_Gallery_Images.this, AppConstants.prefExtUriTree, "");

            if (storageMode == 1 && !treeUri.equals("")) {
                sourceDocFile = VaultUtils.findDocumentFile(folderPath, Activity_Images_Gallery_Images.this);
            }

        }
    }


    /**
     * Requests one interstitial and shows it as soon as it loads; a failed load logs the message
     * and clears the field.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;

            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Activity_Images_Gallery_Images.this.interstitialAd = interstitialAd;

                showInterstitialAd();
            }
        });

    }

    /**
     * Shows the ad only if one is loaded. The reference is dropped once the ad is shown, so the
     * same ad is not shown twice.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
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
     * Looks up and loads the banner, which is made visible only after an ad loads. adView is
     * non-null only after this runs.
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

    private boolean isTablet(Context context) {
        // Large and xlarge screens get 5 columns, and
        // all others get 3.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Opens a full-screen dialog whose button launches the system tree picker with request code
     * 42, which onActivityResult matches. Callers set deletePending before calling this, because
     * the result handler reads it.
     */
    public void showWriteAccessTutorial() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

        if (dialog.getWindow() != null) {

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);

        }

        LinearLayout button1 = dialog.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                // The dialog closes as soon as the picker is launched; the rest of the work
                // happens in onActivityResult.
                startActivityForResult(intent, 42);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Result of the document tree picker opened by showWriteAccessTutorial()
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {
                boolean success = false;
                Uri treeUri = resultData.getData();
                if (treeUri != null) {
                    int grantFlags = resultData.getFlags();
                    // takePersistableUriPermission accepts only the read and write bits, so the
                    // other returned flags are masked off.
                    grantFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getContentResolver().takePersistableUriPermission(treeUri, grantFlags);

                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

                    if (pickedDir != null) {

                        // A tree without a child named "Android" is rejected, which matches the
                        // toast asking for the card's root directory. Only an accepted tree is
                        // saved to prefExtUriTree.
                        DocumentFile checkAndroidDir = pickedDir.findFile("Android");

                        if (checkAndroidDir != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(AppConstants.prefExtUriTree, treeUri.toString());
                            editor.apply();

                            success = moveSelectedFromSdCard();

                        } else {
                            success = false;
                        }

                    } else {
                        success = false;
                    }

                }

                // Every failure, including a null URI, a rejected tree or a failed move, shows
                // this same toast.
                if (!success) {
                    Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Runs on the UI thread right after access is granted. After a failed delete it deletes each
     * selected source through the saved tree. After a failed hide it does so for each selected path
     * whose vault copy is complete, and records the file. Then it leaves selection mode. It returns
     * false if any selected file was not deleted or moved.
     */
    private boolean moveSelectedFromSdCard() {


        // Stays false when the tree is not found or an exception is thrown. It becomes true once
        // the parent is found and goes false again on any file that fails.
        boolean success = false;

        try {
            DocumentFile sourceDocFileParent = VaultUtils.findDocumentFile(folderPath, this);

            if (sourceDocFileParent != null) {
                success = true;
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String path = selectedPaths.get(i);

                    DocumentFile sourceDocFile = sourceDocFileParent.findFile(VaultUtils.getFileName(path));
                    String fileName = VaultUtils.getFileNameWithoutExtension(path);
                    // Uses the same destination formula as MoveImagesTask mode 1, so the length
                    // check compares against the copy that task made.
                    String destinationPath = preferences.getString(AppConstants.prefExtStoragePath, "") + "/" + fileName;

                    // After a hide, the copy in the vault must be as long as the source before the source goes.
                    if (sourceDocFile != null && (deletePending || new File(destinationPath).length() == new File(path).length()) && sourceDocFile.delete()) {

                        VaultUtils.scanMediaFile(this, path);

                        // A delete leaves no vault copy, so only a hide gets a database row.
                        if (!deletePending)
                            database.insertHiddenFile(path, destinationPath, folderName, AppConstants.imagesFolderName);
                        // The path leaves the grid here, and onBackPressed below clears
                        // selectedPaths.
                        imagePaths.remove(path);

                    } else {
                        success = false;
                    }
                }

                // onBackPressed leaves selection mode, and it finishes the screen if imagePaths is
                // now empty.
                onBackPressed();
            }
        } catch (Exception exp) {

            exp.printStackTrace();
        }

        return success;
    }

    /**
     * Inflates the edit menu and keeps its first item so selection mode can hide it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        optionsMenuItem = menu.getItem(0);
        return true;
    }

}
