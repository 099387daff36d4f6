/*
 * Shows the hidden images of one vault folder in a grid and lets the user select some of them to
 * restore, delete or share. Each onResume calls loadImages, which rebuilds the images list from
 * VaultDatabase rows. The anonymous adapter then draws every row and marks the ones whose hidden
 * path is in selectedPaths. A long press or the edit menu turns on selection mode. In that mode
 * toggleSelection and the select-all icon fill selectedPaths and selectedOldPaths in step, and the
 * bottom menu passes them to MoveImagesTask, DeleteImagesTask or the share helper. Both tasks
 * reload the list and then call onBackPressed, which leaves selection mode. Banner and
 * interstitial ads are requested only when a network is connected and the upgrade preference is
 * empty.
 */
package com.dev.mediavault.vault.images;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import app.model.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class Activity_Images_Hidden extends BaseActivity implements OnClickListener, OnItemLongClickListener {
    SharedPreferences prefs;
    int primaryColor, themeIndex;
    /**
     * Edge length in pixels of each grid cell. onCreate replaces the default of 100 with a width
     * computed from the screen and the column count, and getView applies it to both width and
     * height, so cells are square.
     */
    int thumbnailSize = 100;
    MenuItem editMenuItem;
    GridView gridView;
    LinearLayout bottomMenu;
    LinearLayout hideLayout, deleteLayout, shareLayout;
    LinearLayout topLayout;
    TextView selectCountText;
    ImageView selectAllIcon, hideIcon, deleteIcon, shareIcon;
    AdView adView;
    FloatingActionButton fab;
    RelativeLayout emptyLayout;
    /**
     * Folder whose hidden images are listed. It stays empty when the launching intent has no
     * extras, and it is passed to the database query and to both activities opened from here.
     */
    String folderName = "";
    /**
     * True while the bottom action menu and top bar are shown. In this mode item clicks toggle
     * selection instead of opening the single-image screen, and the long-click listener is
     * detached.
     */
    boolean selectionMode = false;
    VaultDatabase database;
    /**
     * Replaced by a new list on each loadImages. Grid positions index straight into it, both in
     * the adapter and in the POSITION extra sent to the single-image screen.
     */
    ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * selectedPaths and selectedOldPaths are parallel lists. MoveImagesTask pairs entry i of one with
     * entry i of the other as source and destination, so every add or remove must touch both lists
     * together.
     */
    ArrayList<String> selectedPaths = new ArrayList<>(), selectedOldPaths = new ArrayList<>();
    /**
     * Every cell is drawn from images by position. getItem and getItemId return fixed
     * placeholders, so the click handlers work from the position alone.
     */
    private BaseAdapter imageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return images.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one and inflates a new one only
            // otherwise, so scrolling does not inflate a view per row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
            }

            // Forces the cell to a square of thumbnailSize, which matches the column width set in
            // onCreate.
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            lp.width = lp.height = thumbnailSize;
            convertView.setLayoutParams(lp);

            ImageView selectedImage = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkBox1);
            ImageView playIcon = (ImageView) convertView.findViewById(R.id.imageViewPlay);
            // The play overlay is part of the shared item layout, and images always hide it.
            playIcon.setVisibility(View.GONE);
            // Selection is matched by hidden path, not by position. The selected overlay and check
            // mark show only for entries whose path is in selectedPaths, so the marks survive a
            // reload that keeps the same paths.
            if (selectedPaths.contains(images.get(position).getPath())) {
                selectedImage.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                selectedImage.setVisibility(View.GONE);
                checkbox.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
            try {
                String thumbPath = images.get(position).getPath();
                // Picasso decodes the hidden file asynchronously, scaled and center-cropped to 256
                // by 256. It shows the grey placeholder while loading and the fallback drawable if
                // decoding fails. The catch only sees exceptions thrown while the request is being
                // built.
                Picasso.get().load(new File(thumbPath))
                        .resize(256, 256).centerCrop()
                        .placeholder(R.drawable.ic_placeholder_grey)
                        .error(R.drawable.ic_image_placeholder).into(image);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    };
    private InterstitialAd interstitialAd;

    /**
     * Requests an interstitial and shows it as soon as it arrives through showInterstitialAd. On
     * failure the message is logged and the field is cleared, so showInterstitialAd does nothing.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Shows the loaded ad only if one is held. The callback clears the field on dismissal so that
     * the same ad object is not shown twice.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only resets the screen. It clears both selection lists together,
        // redraws the grid, brings back the fab, hides both bars and restores the back arrow and
        // edit item. It also reattaches the long-click listener that was removed on entry. The
        // activity closes only when selection mode is off, so the tasks can call this method to
        // reset the UI.
        if (selectionMode) {
            selectedPaths.clear();
            selectedOldPaths.clear();
            imageAdapter.notifyDataSetChanged();

            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            gridView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            if (editMenuItem != null) editMenuItem.setVisible(true);
        } else
            finish();
    }

    @Override
    public void onClick(View v) {
        // Handles the three bottom-menu buttons registered in onCreate.
        switch (v.getId()) {
            case R.id.layHide:
                // The interstitial load is asynchronous, so hideSelected starts the move at once
                // without waiting for the ad.
                if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.prefProAppUpgrade, "").equals("")) {
                    loadInterstitialAd();
                }
                hideSelected();
                break;
            case R.id.layDelete:
                showDeleteConfirm();
                break;
            case R.id.layShare:
                shareSelected();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read and applyTheme runs before setContentView because a theme must be
        // set before the layout is inflated.
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);
        primaryColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();
        setContentView(R.layout.vault_activity_images_hidden);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database = new VaultDatabase(this);

        emptyLayout = (RelativeLayout) findViewById(R.id.layNoPhoto);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Tints the floating button with the saved primary color.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{primaryColor}));
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery folder screen and passes the current folder name to it.
                Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Gallery_Folders.class);
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });

        // The folder and the title come from the FOLDER_NAME extra. Without extras the title stays
        // unchanged and folderName stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderName = extras.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        TextView noPhotoText = (TextView) findViewById(R.id.textViewNoPhoto);
        ImageView noPhotoImage = (ImageView) findViewById(R.id.imageViewNoPhoto);
        noPhotoText.setText(getString(R.string.strNoHiddenImagesFoundTapToHideOne));
        noPhotoImage.setBackgroundResource(R.drawable.ic_no_image);
        int columns;
        if (isTablet(this))
            columns = 5;
        else
            columns = 3;
        // Splits the screen width into equal columns with a 1 dp gap at each of the columns+1
        // gutters, using integer division. For example, a 1080 px width with 3 columns and
        // dpToPx(1.0F) of 3 gives (1080 - 4 * 3) / 3 = 356.
        thumbnailSize = (ApplicationOwnGallery.displaySize.x - (columns + 1) * ApplicationOwnGallery.dpToPx(1.0F)) / columns;
        gridView.setColumnWidth(thumbnailSize);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the item. Otherwise it opens the single-image
                // screen at the same index within this folder.
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(Activity_Images_Hidden.this, Activity_Images_Hidden_Single.class);
                    intent.putExtra("FOLDER_NAME", folderName);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            }
        });
        // A long press is the gesture that enters selection mode. The listener is removed while
        // the mode is on and is set again by onBackPressed.
        gridView.setOnItemLongClickListener(this);

        topLayout = (LinearLayout) findViewById(R.id.layTop);
        topLayout.setVisibility(View.GONE);

        bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
        // Reads the same color preference as primaryColor, with the same default.
        int appColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenu.setBackgroundColor(appColor);
        bottomMenu.setVisibility(View.GONE);

        hideLayout = (LinearLayout) findViewById(R.id.layHide);
        hideLayout.setOnClickListener(this);
        deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
        deleteLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layShare);
        shareLayout.setOnClickListener(this);

        selectCountText = (TextView) findViewById(R.id.textViewSelectImages);
        selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        hideIcon = (ImageView) findViewById(R.id.imageViewHide);
        deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
        shareIcon = (ImageView) findViewById(R.id.imageViewShare);

        // Tints all three action icons white so they show on the colored bottom menu.
        hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

        selectAllIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When every item is already selected, both lists are replaced by empty ones.
                // Otherwise both are rebuilt from images in grid order, so entry i of each list
                // still belongs to the same image.
                if (selectedPaths.size() == images.size()) {
                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else {
                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        selectedPaths.add(images.get(i).getPath());
                        selectedOldPaths.add(images.get(i).getOldPath());
                    }
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                // Shows the counts, for example "Select Images (10/10)" right after select-all on
                // ten images.
                String msg = "Select Images (" + selectedPaths.size() + "/" + images.size() + ")";
                selectCountText.setText(msg);
                imageAdapter.notifyDataSetChanged();
            }
        });
        TextView hideText = (TextView) findViewById(R.id.textViewHide);
        // Relabels the hide button as unhide with an unlock icon, because on this screen that
        // button runs MoveImagesTask to move files back to their old paths.
        hideText.setText(getString(R.string.strUnhide));
        hideIcon.setImageResource(R.drawable.ic_unlock);

        // Uses the same ad condition as the hide button: a connection is present and the upgrade
        // preference is empty.
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.prefProAppUpgrade, "").equals("")) {
            loadBannerAd();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // The edit item is hidden when the folder has no images. loadImages calls
        // invalidateOptionsMenu, so this method runs again after each reload and keeps the item's
        // visibility current.
        editMenuItem = menu.getItem(0);
        if (images.size() == 0)
            editMenuItem.setVisible(false);
        else
            editMenuItem.setVisible(true);

        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the banner's resources if one was created, which happens only when loadBannerAd
        // ran.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            // Enters selection mode and selects the pressed item straight away. The same UI
            // changes are made by the edit menu item and undone by onBackPressed.
            selectionMode = true;
            fab.hide();
            bottomMenu.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            gridView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null) getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            if (editMenuItem != null) editMenuItem.setVisible(false);
            toggleSelection(position);
        }

        // The long press is consumed, so no item click follows it and toggles the item off again.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The edit action enters selection mode without selecting anything, so the counter
            // shows the current selection size against the total.
            case R.id.action_edit:
                if (!selectionMode) {
                    selectionMode = true;
                    fab.hide();
                    bottomMenu.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    gridView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    if (editMenuItem != null) editMenuItem.setVisible(false);
                    String msg = "Select Images (" + selectedPaths.size() + "/" + images.size() + ")";
                    selectCountText.setText(msg);
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }

                return true;

            case android.R.id.home:
                // The up arrow goes through onBackPressed. In selection mode it acts as the close
                // icon set on entry, and otherwise it finishes the activity.
                onBackPressed();

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume reloads on every return, so changes made in the folder or single-image screens
        // appear here. loadImages then hides the empty layout if any rows exist.
        emptyLayout.setVisibility(View.VISIBLE);
        loadImages();
        if (adView != null)
            adView.resume();
    }

    /**
     * Adds or removes one image in both parallel lists together, keyed by its hidden and old path.
     * With ten images, selecting one shows "Select Images (1/10)", and the select-all icon turns
     * checked only when all ten are selected.
     */
    private void toggleSelection(int position) {
        if (selectedPaths.contains(images.get(position).getPath())) {
            selectedPaths.remove(images.get(position).getPath());
            selectedOldPaths.remove(images.get(position).getOldPath());
        } else {
            selectedPaths.add(images.get(position).getPath());
            selectedOldPaths.add(images.get(position).getOldPath());
        }
        String msg = "Select Images (" + selectedPaths.size() + "/" + images.size() + ")";
        selectCountText.setText(msg);
        if (selectedPaths.size() == images.size())
            selectAllIcon.setImageResource(R.drawable.ic_check);
        else
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        imageAdapter.notifyDataSetChanged();
    }

    private void showDeleteConfirm() {
        // Only the DELETE button starts DeleteImagesTask. The negative button just closes the
        // dialog and leaves the selection as it is.
        new AlertDialog.Builder(this)
                .setTitle("Delete image")
                .setMessage("Are you sure you want to delete selected images?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteImagesTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private boolean isTablet(Context context) {
        // The 0xF mask keeps the screen-size bits of screenLayout. A large or xlarge size counts
        // as a tablet and gets 5 columns instead of 3.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & 0xF) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & 0xF) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private void loadImages() {
        // A new list is assigned instead of clearing the old one. The adapter reads the field on
        // each call, so it sees the new rows once notified.
        images = new ArrayList<>();
        Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.imagesFolderName);

        // A null or empty cursor leaves images empty, which shows the empty layout and hides the
        // edit item.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String hiddenPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String oldPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                // count is the cursor's total row count, so every item of one load carries the
                // same value.
                String count = String.valueOf(cursor.getCount());
                images.add(new ImageItem(id, VaultUtils.getFileName(hiddenPath), hiddenPath, count, oldPath));
            } while (cursor.moveToNext());
        }
        // The cursor is closed in both outcomes, once its rows have been copied into ImageItem
        // objects.
        if (cursor != null)
            cursor.close();

        // The adapter is attached on the first load only, and later loads just notify it.
        if (gridView.getAdapter() == null)
            gridView.setAdapter(imageAdapter);
        else
            imageAdapter.notifyDataSetChanged();

        if (images.size() == 0)
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);

        invalidateOptionsMenu();
    }

    /**
     * Theme indexes 0 to 24 each map to one style. Any other stored value sets no theme here, so
     * the activity keeps its default theme.
     */
    private void applyTheme() {
        if (themeIndex == 0) this.setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1) this.setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2) this.setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3) this.setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4) this.setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5) this.setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6) this.setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7) this.setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8) this.setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9) this.setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10) this.setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11) this.setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12) this.setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13) this.setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14) this.setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15) this.setTheme(R.style.AppThemeForAll15);
        if (themeIndex == 16) this.setTheme(R.style.AppThemeForAll16);
        if (themeIndex == 17) this.setTheme(R.style.AppThemeForAll17);
        if (themeIndex == 18) this.setTheme(R.style.AppThemeForAll18);
        if (themeIndex == 19) this.setTheme(R.style.AppThemeForAll19);
        if (themeIndex == 20) this.setTheme(R.style.AppThemeForAll20);
        if (themeIndex == 21) this.setTheme(R.style.AppThemeForAll21);
        if (themeIndex == 22) this.setTheme(R.style.AppThemeForAll22);
        if (themeIndex == 23) this.setTheme(R.style.AppThemeForAll23);
        if (themeIndex == 24) this.setTheme(R.style.AppThemeForAll24);

    }

    private void shareSelected() {
        // Shares the hidden file paths, not the old paths the images came from.
        VaultUtils.shareImagePaths(this, selectedPaths);
    }

    private void hideSelected() {
        // An empty selection shows a toast instead of starting the move task.
        if (selectedPaths.size() == 0)
            Toast.makeText(this, "No images selected", Toast.LENGTH_SHORT).show();
        else
            new MoveImagesTask().execute();
    }

    private void loadBannerAd() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Deletes every selected hidden file under a non-cancelable progress dialog. The dialog is
     * shown on the UI thread in onPreExecute and dismissed in onPostExecute.
     */
    private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean deleted = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String path = selectedPaths.get(i);
                deleted = new File(path).delete();
                // The database row is removed only when the file is actually gone, so a failed
                // delete leaves the image listed.
                if (deleted) {
                    database.deleteHiddenFile(path);
                }
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            loadImages();
            // Selection mode is still on at this point, so this clears both lists and resets the
            // bars instead of finishing.
            onBackPressed();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_Images_Hidden.this);
            progressDialog.setTitle("Deleting image");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Moves each selected hidden file back to its paired old path. The method is chosen by storage
     * mode from isExternalStoragePath: mode 0 renames, and mode 1 renames or falls back to a copy
     * then delete. For any other mode value, nothing is done for that file. A media scan and
     * removal of the database row happen only after a successful move.
     */
    private class MoveImagesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress donutProgress;
        TextView textViewTitle, textViewSubText, textViewNumberOfFiles;
        /**
         * totalFileSize is set once in onPreExecute. fileSize and lastUpdateTime accumulate across
         * all files, so the progress covers the whole batch, not the current file.
         */
        long totalFileSize = 0, fileSize = 0, lastUpdateTime = 0;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean moved = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                // Entry i of selectedPaths is the hidden source and entry i of selectedOldPaths is
                // its destination.
                String oldPath = selectedPaths.get(i);
                String newPath = selectedOldPaths.get(i);

                // CREATE PARENT FOLDER IF NOT EXIST
                File newFile = new File(newPath);

                File parentFile = newFile.getParentFile();
                // The result of mkdirs is only logged. If the folder cannot be made, the rename or
                // copy that follows fails and moved stays false.
                if (parentFile != null && !parentFile.exists()) {
                    boolean created = parentFile.mkdirs();
                    Log.d("PARENT", String.valueOf(created));
                }
                String fileName = VaultUtils.getFileName(newPath);
                int storageMode = VaultUtils.isExternalStoragePath(Activity_Images_Hidden.this, newPath);

                if (storageMode == 0) {
                    // A rename has no byte stream, so progress is posted before it using the
                    // source length, which can only be read while the source still exists.
                    fileSize = fileSize + new File(oldPath).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(fileSize));
                    moved = new File(oldPath).renameTo(new File(newPath));
                    if (moved) {
                        VaultUtils.scanMediaFile(Activity_Images_Hidden.this, newPath);
                        database.deleteHiddenFile(oldPath);
                    }
                } else if (storageMode == 1) {
                    // Storage mode 1 tries a plain rename first. When it succeeds, the size is
                    // read from newPath because oldPath no longer exists.
                    moved = new File(oldPath).renameTo(new File(newPath));
                    if (moved) {
                        fileSize = fileSize + new File(newPath).length();
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(fileSize));
                    } else {
                        // With no stored external tree URI, plain file streams are used for the
                        // copy.
                        if (VaultUtils.getStringPref(Activity_Images_Hidden.this, AppConstants.prefExtUriTree, "").equals("")) {
                            try (InputStream in = new FileInputStream(oldPath);
                                 OutputStream out = new FileOutputStream(newPath)) {

                                // Copies 8192 bytes at a time until read returns -1. fileSize
                                // grows by the bytes actually read on each pass.
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                    fileSize = fileSize + len;

                                    // UPDATE PROGRESSBAR
                                    long now = System.currentTimeMillis();
                                    // Progress is posted at most once per
                                    // 500 ms, so per-chunk
                                    // updates do not flood the UI thread.
                                    if ((now - lastUpdateTime) > 500) {
                                        lastUpdateTime = now;
                                        publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(fileSize));
                                    }

                                }
                                // Both streams are closed here before the source is deleted, so
                                // the written data is complete first. The try-with-resources close
                                // afterwards only repeats it.
                                in.close();
                                out.close();
                                // The source is deleted only after the whole copy has finished. If
                                // that delete fails, moved is false: the copy stays at newPath and the
                                // source keeps its row.
                                if (new File(oldPath).delete())
                                    moved = true;
                                else
                                    moved = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                moved = false;
                            }

                        } else {
                            boolean copied = false;

                            // The parent directory is the part before the last slash, for example
                            // "/a/b" for "/a/b/c.jpg".
                            String parentPath = newPath.substring(0, newPath.lastIndexOf("/"));
                            DocumentFile parentDocument = VaultUtils.findDocumentFile(parentPath, Activity_Images_Hidden.this);
                            // Creates the destination through the document tree, since writes
                            // there go through a content URI and not a file path.
                            DocumentFile newDocument = parentDocument.createFile("", fileName);
                            // If createFile returns null or the stream cannot be opened, copied stays
                            // false and the source is left untouched.
                            if (newDocument != null) {
                                try (InputStream in = new FileInputStream(oldPath);
                                     OutputStream out = getContentResolver().openOutputStream(newDocument.getUri())) {
                                    // openOutputStream can return null. In that case copied stays
                                    // false and the source is left untouched.
                                    if (out != null) {
                                        byte[] buf = new byte[8192];
                                        int len = 0;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                            fileSize = fileSize + len;

                                            // UPDATE PROGRESSBAR
                                            long now = System.currentTimeMillis();
                                            if ((now - lastUpdateTime) > 500) {
                                                lastUpdateTime = now;
                                                publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(fileSize));
                                            }
                                        }
                                        in.close();
                                        out.close();
                                        copied = true;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    copied = false;
                                }

                            } else
                                copied = false;

                            // The source is deleted only after a complete copy. If that delete
                            // fails, moved is false and the row is kept even though the copy
                            // exists.
                            if (copied) {
                                if (new File(oldPath).delete())
                                    moved = true;
                                else
                                    moved = false;
                            } else
                                moved = false;
                        }
                    }
                    // Every mode 1 path meets here. Only on success is the restored file scanned
                    // and the row keyed by the hidden path removed.
                    if (moved) {
                        VaultUtils.scanMediaFile(Activity_Images_Hidden.this, newPath);
                        database.deleteHiddenFile(oldPath);
                    }
                }

            }

            // onPostExecute does not read this result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // The lists are emptied before reloading so that no stale paths mark cells.
            // onBackPressed then sees selection mode on and resets the bars.
            selectedPaths = new ArrayList<>();
            selectedOldPaths = new ArrayList<>();
            loadImages();
            imageAdapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            onBackPressed();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String itemNumber = values[0];
                String totalSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
                String transferredSize = VaultUtils.formatByteSize(Long.parseLong(values[2]));
                // Percent of batch bytes copied, for example 5242880 of 10485760 gives 50. A total
                // of 0 makes this division throw, and the catch then skips the update.
                long progress = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);
                donutProgress.setProgress((int) progress);
                textViewSubText.setText(transferredSize.concat("/").concat(totalSize));
                // The counter is shown against the selection size, which is still unchanged while
                // the task runs.
                textViewNumberOfFiles.setText(itemNumber.concat("/").concat(String.valueOf(selectedPaths.size())));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Builds a non-cancelable custom dialog with no title, so it cannot be dismissed while
            // files are moving.
            progressDialog = new Dialog(Activity_Images_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);

            donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);

            textViewTitle = (TextView) progressDialog.findViewById(R.id.textViewTitle);
            textViewTitle.setText(getString(R.string.decrypting));

            textViewSubText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
            textViewNumberOfFiles = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

            // Calculate total files size
            totalFileSize = 0;
            // Sums the lengths of all selected hidden files before the background work starts.
            // File.length gives 0 for a missing file, so such a file adds nothing.
            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(selectedPaths.get(i));
                totalFileSize = totalFileSize + file.length();
            }

            donutProgress.setMax(100);
            String totalSize = VaultUtils.formatByteSize(totalFileSize);
            textViewSubText.setText("0".concat("/").concat(totalSize));
            // The counter starts at the first file of the selection, and the byte count starts at
            // 0.
            textViewNumberOfFiles.setText("1".concat("/").concat(String.valueOf(selectedPaths.size())));
            donutProgress.setProgress(0);
            progressDialog.show();
        }
    }
}
