/*
 * Shows the folders that hold the device's images as a grid of square cells, so the user can open
 * one folder in the image screen. Each resume starts an AsyncTask that reads image file paths from
 * MediaStore, newest first. Back on the UI thread it swaps them into imagePaths, and
 * buildFolderList derives three parallel lists: names, paths and one sample image per folder. The
 * adapter reads those lists by position and counts each folder's images by rescanning imagePaths.
 * A banner ad loads only when the network is connected and the pro-upgrade preference is empty.
 */
package com.dev.mediavault.vault.images;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Images_Gallery_Folders extends BaseActivity {
    /**
     * Counts entries of imagePaths whose parent directory (the text before the last slash) equals
     * folderPath exactly, and returns the count as a string for a TextView. Images in subfolders
     * are not counted: with folderPath "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" counts but
     * "/sdcard/DCIM/Cam/b.jpg" does not. Each path must contain a slash. The scan is linear and
     * runs once per bound grid cell.
     */
    public String countImagesInFolder(String folderPath) {
        int count = 0;
        for (int i = 0; i < this.imagePaths.size(); i++) {
            if (this.imagePaths.get(i).substring(0, this.imagePaths.get(i).lastIndexOf("/")).equals(folderPath)) {
                count++;
            }
        }
        return count + "";
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Treats the large and xlarge screen-size buckets as tablets, which gives four grid columns
     * instead of two.
     */
    private boolean isTablet(Context context) {
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isXLarge || isLarge;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme index comes from preferences, default 0, and is applied before setContentView
        // so the inflated views take that theme's styles.
        this.themeIndex = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppNumber, 0);
        applyTheme();
        setContentView(R.layout.vault_fragment_images);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Add Images");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.folderName = extras.getString("FOLDER_NAME");
        }
        this.gridView = (GridView) findViewById(R.id.gridView1);
        this.noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        TextView textView = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewNoPhoto);
        textView.setText(getResources().getString(R.string.strNoFilesOrDirectoriesFound));
        imageView.setBackgroundResource(R.drawable.ic_video_no);
        this.floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        this.floatingButton.hide();
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Cell size is the display width minus one 10dp gap on each side of every column (columns
        // + 1 gaps), split evenly. For example, with a 1080 px width, two columns and a 30 px gap:
        // (1080 - 3 * 30) / 2 = 495 px per cell.
        int columns = isTablet(this) ? 4 : 2;
        this.thumbSize = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(10.0f))) / columns;
        this.gridView.setColumnWidth(this.thumbSize);
        this.database = new VaultDatabase(this);
        // Ads are requested only when connected and the pro-upgrade preference holds an empty
        // string.
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) {
            setupAdView();
        }
    }

    private void setupAdView() {
        this.adView = (AdView) findViewById(R.id.adView);
        this.adView.loadAd(new AdRequest.Builder().build());
        // The ad view is made visible only after an ad has actually loaded.
        this.adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    /**
     * The scan runs on every resume, not only in onCreate, so counts and folders refresh after
     * returning from the image screen.
     */
    public void onResume() {
        if (this.adView != null) {
            this.adView.resume();
        }
        super.onResume();
        new ImageScanTask().execute();
    }

    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow closes this screen; every other item goes to the default
        // handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Maps indexes 0 to 24 to their styles; any other value leaves the activity's default theme in
     * place.
     */
    private void applyTheme() {
        if (this.themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (this.themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (this.themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (this.themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (this.themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (this.themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (this.themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (this.themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (this.themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (this.themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (this.themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (this.themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (this.themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (this.themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (this.themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (this.themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (this.themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (this.themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (this.themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (this.themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (this.themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (this.themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (this.themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (this.themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (this.themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Groups imagePaths by parent directory, keeping folders in order of first appearance. Because
     * the scan sorts by date_modified descending, each folder's sample image is its most recently
     * modified one. For example, [/a/x.jpg, /b/y.jpg, /a/z.jpg] gives names [a, b], paths [/a, /b]
     * and samples [/a/x.jpg, /b/y.jpg]. The duplicate check is linear in the number of folders
     * found so far.
     */
    public void buildFolderList() {
        this.folderNames = new ArrayList<>();
        this.folderPaths = new ArrayList<>();
        this.folderImagePaths = new ArrayList<>();
        for (int i = 0; i < this.imagePaths.size(); i++) {
            String folderPath = this.imagePaths.get(i).substring(0, this.imagePaths.get(i).lastIndexOf("/"));
            String displayName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            String imagePath = this.imagePaths.get(i);
            if (this.folderPaths.size() != 0) {
                boolean alreadyAdded = false;
                for (int j = 0; j < this.folderPaths.size(); j++) {
                    if (this.folderPaths.get(j).equals(folderPath)) {
                        alreadyAdded = true;
                    }
                }
                if (alreadyAdded) {
                    continue;
                }
            }
            this.folderNames.add(displayName);
            this.folderPaths.add(folderPath);
            this.folderImagePaths.add(imagePath);
        }
    }

    class ImageScanTask extends AsyncTask<String, String, String> {
        ContentResolver resolver;
        ArrayList<String> paths = new ArrayList<>();

        protected String doInBackground(String... params) {
            // The scan fills a list of its own, so paths from an earlier scan never mix with this
            // one, and the grid never reads a list this thread is still filling.
            this.resolver = getContentResolver();
            // Several columns are requested, but only _data, the file path, is read. The sort puts
            // the newest images first.
            Cursor cursor = this.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "_data", "mime_type", "_size", "date_modified"}, null, null, "date_modified DESC");
            // A null or empty cursor leaves paths empty, which later shows the no-photo layout.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    this.paths.add(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            int visibility;
            // The new paths and the folders built from them replace the adapter's lists here, on
            // the UI thread.
            imagePaths = this.paths;
            buildFolderList();
            // The adapter is attached on the first completed scan; later scans only notify it, so
            // the grid keeps its position.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(folderAdapter);
            } else {
                folderAdapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            // The empty-state layout is shown exactly when the scan found no images.
            if (imagePaths.size() == 0) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            noPhotoLayout.setVisibility(visibility);
        }

        /**
         * Runs on the UI thread before the scan. It shows the progress bar and points imagePaths
         * at an empty list until onPostExecute replaces it; the folder lists keep their old
         * contents meanwhile.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            imagePaths = new ArrayList<>();
        }
    }

    /**
     * Every image path from the last completed scan. It is read by countImagesInFolder and
     * buildFolderList.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Together with the two lists below, these are parallel lists in which the same index
     * describes one folder. The adapter reads all three with one position, so they must always be
     * rebuilt together.
     */
    ArrayList<String> folderNames = new ArrayList<>();
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<String> folderImagePaths = new ArrayList<>();
    AdView adView;
    GridView gridView;
    VaultDatabase database;
    FloatingActionButton floatingButton;
    String folderName = "";
    ProgressBar progressBar;
    RelativeLayout noPhotoLayout;
    /**
     * Placeholder cell size, used until onCreate computes it from the display width.
     */
    int thumbSize = 100;
    int themeIndex;
    /**
     * Grid adapter over the parallel folder lists. getItem and getItemId are not used for lookup;
     * each cell carries its position in its tag instead.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        public int getCount() {
            return folderPaths.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Recycled views are reused as they are; a new cell is inflated only when none is
            // offered.
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vault_fragment_images_folder_list_items, viewGroup, false);
            }
            // Every cell is forced to a square of thumbSize, whether it is new or recycled.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = thumbSize;
            params.width = thumbSize;
            convertView.setLayoutParams(params);
            // The position is stored in the tag so the click handler reads the folder for the
            // cell's current binding.
            convertView.setTag(position);
            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            ImageView menuImage = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            menuImage.setImageResource(R.drawable.ic_sd_card);
            textViewFolderName.setText(folderNames.get(position));
            textViewFolderItemCount.setText(countImagesInFolder(folderPaths.get(position)));
            String imagePath = folderImagePaths.get(position);
            // Picasso decodes the sample file to a 256x256 center crop, showing a grey placeholder
            // while it loads and another drawable if loading fails.
            RequestCreator request = Picasso.get().load(new File(imagePath));
            request.resize(256, 256).centerCrop().placeholder(R.drawable.ic_placeholder_grey)
                    .error(R.drawable.ic_image_placeholder).into(imageView);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_Images_Gallery_Folders.this, Activity_Images_Gallery_Images.class);
                    intent.putExtra("FOLDER_PATH", folderPaths.get((Integer) view.getTag()));
                    // The image screen receives the tapped folder's path together with the folder
                    // name this screen got in its own intent.
                    intent.putExtra("FOLDER_NAME", folderName);
                    startActivity(intent);
                }
            });
            // Strip the vault's app-specific suffix to get the storage root, then mark folders on it
            String storageRoot = VaultUtils.getStringPref(Activity_Images_Gallery_Folders.this, AppConstants.prefExtStoragePath, "");
            storageRoot = storageRoot.replace("Android/data/" + getPackageName() + "/files/.mediavault_DoNotDelete/.file", "");
            // The storage icon stays hidden when no storage path is stored or the folder lies
            // outside that root. For a stored value
            // "/storage/X/Android/data/<package>/files/.mediavault_DoNotDelete/.file", the root is
            // "/storage/X/", so "/storage/X/Pictures" shows the icon.
            if (storageRoot.equals("") || !folderPaths.get(position).startsWith(storageRoot)) {
                menuImage.setVisibility(View.GONE);
            } else {
                menuImage.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    };
}
