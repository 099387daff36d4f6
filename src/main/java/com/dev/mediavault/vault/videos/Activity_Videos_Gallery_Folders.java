/*
 * Shows the device's video folders in a grid so the user can pick one to open. Each time the
 * screen resumes, an AsyncTask queries MediaStore for every external video path (newest first) off
 * the UI thread. Back on the UI thread, groupFolders splits those paths by parent directory into
 * three parallel lists that folderAdapter reads by position. Tapping a cell starts
 * Activity_Videos_Gallery_Videos with that folder's path and the FOLDER_NAME extra this screen
 * received. The theme is read and applied before setContentView, and ads load only when the device
 * is online and no upgrade is recorded.
 */
package com.dev.mediavault.vault.videos;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;


public class Activity_Videos_Gallery_Folders extends BaseActivity {

    /**
     * Saved theme choice, default 0; applyTheme maps 0 to 24 onto a style, and any other value
     * leaves the current theme in place.
     */
    int themeIndex;

    GridView gridView;
    RelativeLayout noPhotoLayout;
    ProgressBar progressBar;

    FloatingActionButton fab;

    VaultDatabase vaultDatabase;
    /**
     * Edge length in pixels of each square cell; the 100 is replaced in onCreate before the grid
     * binds anything.
     */
    int itemSize = 100;
    /**
     * Every video path from the latest query, newest modified first; groupFolders and
     * countItemsInFolder both derive their results from it.
     */
    ArrayList<String> videoPaths = new ArrayList<String>();

    /**
     * These three lists are parallel: index i in each describes the same folder. groupFolders
     * always replaces all three together, so their sizes match.
     */
    ArrayList<String> folderNames = new ArrayList<String>();
    ArrayList<String> folderPaths = new ArrayList<String>();
    ArrayList<String> folderThumbPaths = new ArrayList<String>();

    /**
     * Taken from the launching intent and only passed on to the next screen; the local of the same
     * name in groupFolders is a different variable.
     */
    String folderName = "";
    AdView adView;

    /**
     * Treats the large and xlarge screen size classes as tablets, which get four grid columns
     * instead of two.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        themeIndex = VaultUtils.getIntPref(Activity_Videos_Gallery_Folders.this, AppConstants.prefSelectedAppNumber, 0);

        applyTheme();
        setContentView(R.layout.vault_fragment_images);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Add Videos");

        // With no extras, folderName keeps its empty default and that is what gets forwarded.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            folderName = b.getString("FOLDER_NAME");
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);
        TextView textViewNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView imageViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
        textViewNoPhoto.setText(getResources().getString(R.string.strNoFilesOrDirectoriesFound));
        imageViewNoPhoto.setBackgroundResource(R.drawable.ic_video_no);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Nothing on this screen gives the floating button an action, so it stays hidden.
        fab.hide();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        vaultDatabase = new VaultDatabase(Activity_Videos_Gallery_Folders.this);

        int noOfItems = 2;
        if (isTablet(this)) {

            noOfItems = 4;
        }
        // Leaves a 10dp gap on each side and between columns. For example, a 1080px-wide display
        // with 10dp = 30px and two columns gives (1080 - 3*30) / 2 = 495px per cell.
        itemSize = (ApplicationOwnGallery.displaySize.x - (noOfItems + 1) * ApplicationOwnGallery.dpToPx(10)) / noOfItems;

        gridView.setColumnWidth(itemSize);
        // Uses the clicked position as a direct index into folderPaths, which matches the
        // adapter's ordering.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {

                Intent i = new Intent(Activity_Videos_Gallery_Folders.this, Activity_Videos_Gallery_Videos.class);
                i.putExtra("FOLDER_PATH", folderPaths.get(position));
                i.putExtra("FOLDER_NAME", folderName);
                startActivity(i);
            }
        });

        // Ads load only when the network is up and the upgrade preference is empty. Otherwise
        // adView stays null, and the lifecycle methods skip it.
        if (VaultUtils.isNetworkConnected(Activity_Videos_Gallery_Folders.this)) {
            String appUpgraded = VaultUtils.getStringPref(Activity_Videos_Gallery_Folders.this, AppConstants.prefProAppUpgrade, "");
            if (appUpgraded.equals("")) {

                setupAds();
            }
        }
    }

    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is made visible only after an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each lifecycle method forwards to the ad view only when setupAds created it.
     */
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
    public void onResume() {

        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        // Reloads on every resume, including the first one after onCreate, so the folders reflect
        // videos added or removed while this screen was away.
        new LoadFoldersTask().execute();
    }

    /**
     * Its input, progress and result types are unused. All output travels through the paths field,
     * and doInBackground returns null.
     */
    private class LoadFoldersTask extends AsyncTask<String, String, String> {

        ContentResolver cr;
        ArrayList<String> paths;

        @Override
        protected void onPreExecute() {

            progressBar.setVisibility(View.VISIBLE);
            videoPaths = new ArrayList<String>();
        }

        @Override
        protected String doInBackground(String... param) {

            // Built apart from the lists the grid reads; onPostExecute hands it over on the UI
            // thread.
            paths = new ArrayList<String>();
            cr = getContentResolver();
            // The newest-first order means the first path seen for each folder is its most
            // recently modified video, which groupFolders keeps as the thumbnail.
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED,};
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            // A null cursor or an empty result leaves paths empty, which ends in the empty-state
            // layout.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    paths.add(data);

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {

            // Swaps in the new paths and regroups them. The adapter is attached on the first load
            // and only notified on later ones.
            videoPaths = paths;
            groupFolders();

            if (gridView.getAdapter() == null) {
                gridView.setAdapter(folderAdapter);
            } else {
                folderAdapter.notifyDataSetChanged();
            }

            // Each video produces one folder entry, so zero videos and zero folders coincide.
            if (videoPaths.size() == 0) {
                noPhotoLayout.setVisibility(View.VISIBLE);
            } else {
                noPhotoLayout.setVisibility(View.GONE);
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Groups paths by parent directory in first-seen order, searching folderPaths linearly for
     * each path. For example, /s/DCIM/a.mp4, /s/Movies/b.mp4, /s/DCIM/c.mp4 give DCIM (thumbnail
     * a.mp4) and Movies (thumbnail b.mp4). A path with no "/" makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public void groupFolders() {

        folderNames = new ArrayList<String>();
        folderPaths = new ArrayList<String>();
        folderThumbPaths = new ArrayList<String>();

        for (int i = 0; i < videoPaths.size(); i++) {

            String videoPath = videoPaths.get(i);
            // The video file itself serves as the thumbnail source handed to Glide.
            String thumbPath = videoPaths.get(i);
            String folderPath = videoPath.substring(0, videoPath.lastIndexOf("/"));
            // Takes the last segment of the directory: /storage/emulated/0/DCIM/Camera/x.mp4 gives
            // folder path /storage/emulated/0/DCIM/Camera and name Camera.
            String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);

            boolean isFolderExists = false;

            if (folderPaths.size() != 0) {

                for (int j = 0; j < folderPaths.size(); j++) {
                    if (folderPaths.get(j).equals(folderPath)) {
                        isFolderExists = true;
                    }
                }

                // A folder already present keeps its earlier, newer thumbnail, so later paths in
                // it are skipped.
                if (isFolderExists) {
                    continue;
                }
            }
            folderNames.add(folderName);
            folderPaths.add(folderPath);
            folderThumbPaths.add(thumbPath);
        }
    }

    /**
     * Picks one of 25 styles. setTheme must run before setContentView in onCreate for the inflated
     * views to use the style.
     */
    private void applyTheme() {

        if (themeIndex == 0) {
            this.setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            this.setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            this.setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            this.setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            this.setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            this.setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            this.setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            this.setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            this.setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            this.setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            this.setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            this.setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            this.setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            this.setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            this.setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            this.setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16) {
            this.setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17) {
            this.setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18) {
            this.setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19) {
            this.setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20) {
            this.setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21) {
            this.setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22) {
            this.setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23) {
            this.setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24) {
            this.setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Binds folder cells purely by position into the three parallel lists. getItem and getItemId
     * carry no data, and the click handler does not use them.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderPaths.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.vault_fragment_videos_folder_list_items, parent, false);
            }
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            // Forces every cell, recycled or new, to the square size computed in onCreate.
            lp.height = lp.width = itemSize;
            convertView.setLayoutParams(lp);

            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);

            ImageView photo = (ImageView) convertView.findViewById(R.id.imageView1);
            ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);

            imageViewMenu.setImageResource(R.drawable.ic_sd_card);

            String fileName = folderNames.get(position);
            textViewFolderName.setText(fileName);

            // Recomputed on every bind by scanning all of videoPaths.
            textViewFolderCount.setText(countItemsInFolder(folderPaths.get(position)));

            String thumbPath = folderThumbPaths.get(position);

            Glide.with(convertView.getContext()).load(new File(thumbPath)).centerCrop().placeholder(R.drawable.ic_placeholder_grey).error(R.drawable.ic_video_placeholder).into(photo);

            // Folders on the external storage root get the SD card marker
            String storagePath = VaultUtils.getStringPref(Activity_Videos_Gallery_Folders.this, AppConstants.prefExtStoragePath, "");
            // Removes the app-private directory suffix from the stored path, which leaves the
            // storage root to prefix-match against. If the preference is absent, the path stays
            // empty and the marker is hidden.
            storagePath = storagePath.replace("Android/data/" + getPackageName() + "/files/" + ".mediavault_DoNotDelete" + "/" + ".file", "");

            if (storagePath.equals("")) {

                imageViewMenu.setVisibility(View.GONE);
            } else {

                // Any folder whose path begins with that root gets the marker, including nested
                // subfolders.
                if (folderPaths.get(position).startsWith(storagePath)) {

                    imageViewMenu.setVisibility(View.VISIBLE);
                } else {

                    imageViewMenu.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    };

    /**
     * Counts the videos whose parent directory equals folderPath exactly; subfolders are not
     * included. Returns a String so it can go straight into setText. For example, /s/DCIM with
     * /s/DCIM/a.mp4 and /s/DCIM/c.mp4 gives "2".
     */
    public String countItemsInFolder(String folderPath) {

        int count = 0;
        for (int k = 0; k < videoPaths.size(); k++) {

            String videoPath = videoPaths.get(k);
            String tempFolderPath = videoPath.substring(0, videoPath.lastIndexOf("/"));
            if (tempFolderPath.equals(folderPath) == true) {
                count++;
            }
        }
        return count + "";
    }

}
