/*
 * Lists the files that the vault database records as hidden in one folder, showing a thumbnail or
 * a type icon for each, and lets the user open, share, unhide or delete them one at a time or as a
 * multi-selection. loadHiddenFiles rebuilds fileItems from a database cursor, and the adapter
 * draws rows from fileItems, highlighting those whose path is in selectedPaths. A tap either opens
 * the per-file options dialog or, in selection mode, toggles the row. Both paths fill
 * selectedPaths and selectedOldPaths, which DeleteFilesTask and RestoreFilesTask work through in
 * the background before clearing them and reloading the list. suppressBackOnFinish decides whether
 * a finished task also calls onBackPressed.
 */
package com.dev.mediavault.vault.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.bumptech.glide.Glide;
import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import app.model.ImageItem;

/**
 * The activity is the click listener for the bottom-menu buttons and the long-click listener for
 * the list; the long-click listener is detached while selection mode is on and reattached in
 * onBackPressed.
 */
public class Activity_File_Hidden extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Replaced by the "FOLDER_NAME" extra in onCreate, and stays empty only when the intent
     * carries no extras; it is the key for the database query and is passed on to the picker.
     */
    private String folderName = "";
    private VaultDatabase database;
    private FloatingActionButton fab;
    private ListView listView;
    private RelativeLayout noPhotoLayout;
    /**
     * True while the top and bottom menus are shown and a row tap toggles selection instead of
     * opening the options dialog.
     */
    private boolean selectionMode = false;
    private LinearLayout topMenu, bottomMenu;
    private MenuItem editMenuItem;
    private TextView selectCountText;
    private ImageView selectAllIcon;
    /**
     * accentColor comes from the colour preference in onCreate and tints the row icons, the dialog
     * title and the bottom menu; themeIndex picks the style in applyTheme.
     */
    private int accentColor, themeIndex;
    /**
     * loadHiddenFiles replaces this list rather than clearing it; the adapter reads the field on
     * every call, so it always sees the current list.
     */
    private ArrayList<ImageItem> fileItems = new ArrayList<>();
    /**
     * Holds the current (hidden) paths of the selected items; rows are highlighted by matching
     * against this list, and both tasks read it as their work list.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Holds the original locations of the same items, in the same order, which RestoreFilesTask
     * uses as move targets.
     */
    private ArrayList<String> selectedOldPaths = new ArrayList<>();
    /**
     * Produces one row per entry in fileItems; getItem and getItemId return fixed values, so every
     * caller indexes fileItems by position directly.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return fileItems.size();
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

            // A recycled row may still show another file, so every piece of state below
            // (background, check mark, colour filter, image) is set again on each call.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.vault_activity_files_hidden_list_items, parent, false);
            }

            ImageView checkedImage = convertView.findViewById(R.id.checkBox1);
            LinearLayout layMain = convertView.findViewById(R.id.layMain);

            // Selection is matched by path string, so rows with equal paths highlight together.
            if (selectedPaths.contains(fileItems.get(position).getPath())) {
                layMain.setBackgroundColor(Color.parseColor("#4D0097A7"));
                checkedImage.setVisibility(View.VISIBLE);
            } else {
                layMain.setBackgroundColor(Color.TRANSPARENT);
                checkedImage.setVisibility(View.GONE);
            }

            ImageView coverImage = convertView.findViewById(R.id.imageViewCoverImage);
            // The accent tint is applied first so the icon drawables take the theme colour; the
            // image, video and resolved-APK branches clear it right after requesting the image, so
            // real thumbnails keep their own colours.
            coverImage.setColorFilter(accentColor);

            if (VaultUtils.isImageFile(fileItems.get(position).getPath())) {
                try {
                    String fullPath = fileItems.get(position).getPath();
                    // An empty path falls back to the placeholder instead of being loaded;
                    // otherwise Picasso decodes the file at 256 by 256 pixels, cropped to fill,
                    // and shows the placeholder on error.
                    if (!fullPath.equals("")) {
                        Picasso
                                .get().load(new File(fullPath))
                                .resize(256, 256)
                                .error(R.drawable.ic_image_placeholder)
                                .centerCrop()
                                .into(coverImage);
                        coverImage.clearColorFilter();
                    } else {
                        coverImage.setImageResource(R.drawable.ic_image_placeholder);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (VaultUtils.isVideoFile(fileItems.get(position).getPath())) {
                try {
                    String fullPath = fileItems.get(position).getPath();

                    // Glide is bound to this activity's lifecycle and decodes a frame of the local
                    // video as its thumbnail; the catch only handles exceptions thrown while the
                    // request is set up.
                    Glide
                            .with(Activity_File_Hidden.this)
                            .load(new File(fullPath))
                            .centerCrop()
                            .placeholder(R.drawable.ic_video_placeholder)
                            .error(R.drawable.ic_video_placeholder)
                            .into(coverImage);
                    coverImage.clearColorFilter();
                } catch (Exception ex) {
                    coverImage.setImageResource(R.drawable.ic_video_placeholder);
                    ex.printStackTrace();
                }
            } else if (VaultUtils.isAudioFile(fileItems.get(position).getPath())) {
                coverImage.setImageResource(R.drawable.ic_file_audio);
            } else if (fileItems.get(position).getPath().endsWith(".doc") || fileItems.get(position).getPath().endsWith(".docx")) {
                coverImage.setImageResource(R.drawable.ic_file_doc);
            } else if (fileItems.get(position).getPath().endsWith(".ppt") || fileItems.get(position).getPath().endsWith(".pptx")) {
                coverImage.setImageResource(R.drawable.ic_file_ppt);
            } else if (fileItems.get(position).getPath().endsWith(".xls") || fileItems.get(position).getPath().endsWith(".xlsx")) {
                coverImage.setImageResource(R.drawable.ic_file_xls);
            } else if (fileItems.get(position).getPath().endsWith(".pdf")) {
                coverImage.setImageResource(R.drawable.ic_file_pdf);
            } else if (fileItems.get(position).getPath().endsWith(".txt")) {
                coverImage.setImageResource(R.drawable.ic_file_text);
            } else if (fileItems.get(position).getPath().endsWith(".apk")) {
                // getPackageArchiveInfo parses the APK on disk on each bind and returns null when
                // it cannot be read, in which case the generic APK icon is used.
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(fileItems.get(position).getPath(), 0);
                if (packageInfo != null) {
                    coverImage.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
                    coverImage.clearColorFilter();

                } else {
                    coverImage.setImageResource(R.drawable.ic_file_apk);
                }
            } else if (fileItems.get(position).getPath().endsWith(".zip") || fileItems.get(position).getPath().endsWith(".zipx") || fileItems.get(position).getPath().endsWith(".rar") || fileItems.get(position).getPath().endsWith(".war")) {
                coverImage.setImageResource(R.drawable.ic_file_zip);
            } else {
                coverImage.setImageResource(R.drawable.ic_file_file);
            }

            TextView displayName = convertView.findViewById(R.id.textViewFolderName);
            TextView fileSize = convertView.findViewById(R.id.textViewFolderItemCount);
            displayName.setText(fileItems.get(position).getDisplayName());
            // The size text is read from the file on disk each time the row is bound, not stored
            // in the item.
            fileSize.setText(VaultUtils.getFileSizeText(fileItems.get(position).getPath()));

            return convertView;
        }
    };
    private boolean suppressBackOnFinish = false;
    private InterstitialAd interstitialAd;
    AdView adView;

    /**
     * Adds or removes both paths of the item together, then refreshes the counter and the
     * select-all icon. For example, with 5 files and 2 selected, tapping an unselected row shows
     * "(3/5)" with the unchecked icon; once all 5 are selected the icon switches to the check.
     */
    private void toggleSelection(int position) {

        if (selectedPaths.contains(fileItems.get(position).getPath())) {
            selectedPaths.remove(fileItems.get(position).getPath());
            // remove(Object) drops the first entry equal to the value, not an entry at a given
            // index.
            selectedOldPaths.remove(fileItems.get(position).getOldPath());
        } else {
            selectedPaths.add(fileItems.get(position).getPath());
            selectedOldPaths.add(fileItems.get(position).getOldPath());
        }
        String selectImages = "Select Images" + " (" + selectedPaths.size() + "/" + fileItems.size() + ")";
        selectCountText.setText(selectImages);
        if (selectedPaths.size() == fileItems.size()) {
            selectAllIcon.setImageResource(R.drawable.ic_check);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The positive button deletes the whole current selection; suppressBackOnFinish is not set
     * here, so when the task ends onBackPressed leaves selection mode.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete file")
                .setMessage("Are you sure you want to delete selected files?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteFilesTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * An empty selection only shows a toast; otherwise the restore runs on every selected file.
     */
    private void startRestore() {
        if (selectedPaths.size() == 0) {
            Toast.makeText(this, "No files selected", Toast.LENGTH_SHORT).show();
        } else {
            new RestoreFilesTask().execute();
        }
    }

    /**
     * The varargs are not used; the task works from the selectedPaths field.
     */
    private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... paths) {
            boolean isSuccessful = false;
            // Only a file that was actually removed from disk loses its database row, so a file
            // that fails to delete is still listed after the reload; the returned flag reflects
            // only the last file tried and onPostExecute does not read it.
            for (int i = 0; i < selectedPaths.size(); i++) {
                String fullPath = selectedPaths.get(i);
                isSuccessful = new File(fullPath).delete();
                if (isSuccessful)
                    database.deleteHiddenFile(fullPath);
            }
            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing.
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            // New empty lists are set before the reload so the redrawn rows show no highlights.
            selectedPaths = new ArrayList<>();
            selectedOldPaths = new ArrayList<>();
            loadHiddenFiles();
            // The flag is true for actions started from the single-file dialog, where no selection
            // mode is active and onBackPressed would finish the activity; otherwise onBackPressed
            // leaves selection mode. The flag is then reset for the next task.
            if (!suppressBackOnFinish)
                onBackPressed();
            suppressBackOnFinish = false;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog keeps the user from acting on the list while files are being
            // deleted.
            progressDialog = new ProgressDialog(Activity_File_Hidden.this);
            progressDialog.setTitle("Deleting file");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * position is captured when the dialog opens, and each listener reads fileItems at that index
     * when it is clicked, including from inside the confirmation dialogs.
     */
    private void showFileOptions(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vault_files_single);
        // getWindow can return null; when it doesn't, the dialog is widened to the full screen
        // width.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(fileItems.get(position).getDisplayName());
        textViewTitle.setBackgroundColor(accentColor);
        LinearLayout layHide = dialog.findViewById(R.id.layHide);
        LinearLayout layOpen = dialog.findViewById(R.id.layOpen);
        LinearLayout layShare = dialog.findViewById(R.id.layShare);
        final LinearLayout layDelete = dialog.findViewById(R.id.layDelete);
        TextView textViewHide = dialog.findViewById(R.id.textViewHide);
        // The shared dialog layout's hide row is relabelled, because every item listed here is
        // already hidden.
        textViewHide.setText(getString(R.string.strUnhide));

        layHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Hidden.this);
                builder.setMessage(getString(R.string.strAreYouSureYouWantToUnhide) + " " + fileItems.get(position).getDisplayName() + "?");
                builder.setPositiveButton(getString(R.string.strUnhide), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is appended to whatever is already selected, and the restore
                        // task then processes the whole list.
                        selectedPaths.add(fileItems.get(position).getPath());
                        selectedOldPaths.add(fileItems.get(position).getOldPath());
                        // Set so the finished task does not call onBackPressed, which outside
                        // selection mode would close the activity.
                        suppressBackOnFinish = true;
                        startRestore();
                    }
                });
                builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                // The options dialog closes at once, while the confirmation dialog stays up and
                // still refers to the captured position.
                dialog.dismiss();
            }
        });
        layOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The content URI comes from the FileProvider whose authority is the package
                    // name plus ".provider"; only a missing viewer app is caught here and reported
                    // as an unknown file type.
                    Uri uri = FileProvider.getUriForFile(Activity_File_Hidden.this, getPackageName() + ".provider", new File(fileItems.get(position).getPath()));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The read grant lets the receiving app open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(Activity_File_Hidden.this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        layShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single file is wrapped in a list because the share helper takes a list of
                // files.
                ArrayList<File> files = new ArrayList<>();
                files.add(new File(fileItems.get(position).getPath()));
                VaultUtils.shareImageFiles(Activity_File_Hidden.this, files);
                dialog.dismiss();
            }
        });
        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Hidden.this);
                builder.setMessage(getString(R.string.strAreYouSureYouWantToDelete) + " " + fileItems.get(position).getDisplayName() + "?");
                builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mirrors the unhide path: the item is appended to the selection and the
                        // flag stops the finished task from calling onBackPressed.
                        selectedPaths.add(fileItems.get(position).getPath());
                        selectedOldPaths.add(fileItems.get(position).getOldPath());
                        suppressBackOnFinish = true;
                        new DeleteFilesTask().execute();
                    }
                });
                builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                dialog.dismiss();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Queries the rows for folderName within the files category and builds one ImageItem per row,
     * with its display name taken from the hidden path. The item count stored in each item is the
     * cursor's total, so with 3 rows every item gets "3". The adapter is attached on the first
     * call and only notified after that. invalidateOptionsMenu makes onCreateOptionsMenu run
     * again, which hides the edit item when the list is empty.
     */
    private void loadHiddenFiles() {
        fileItems = new ArrayList<>();
        Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.filesFolderName);

        // moveToFirst returns false on an empty cursor, so the loop is skipped and the list stays
        // empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException if the query does not
                // return one of these columns.
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID")));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                String originalPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
                String numberOfItems = String.valueOf(cursor.getCount());

                fileItems.add(new ImageItem(id, VaultUtils.getFileName(path), path, numberOfItems, originalPath));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        // On the first call (from onResume) no adapter is attached yet.
        if (listView.getAdapter() == null)
            listView.setAdapter(adapter);
        else
            adapter.notifyDataSetChanged();

        // The empty-state layout is shown exactly when no rows came back.
        noPhotoLayout.setVisibility(fileItems.size() == 0 ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Maps indices 0 to 24 to a style; any other value leaves the theme unchanged. It must run
     * before setContentView, because views take their theme when they are inflated.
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
     * Shares every selected hidden file through the helper, using their current hidden paths.
     */
    private void shareSelectedFiles() {
        VaultUtils.shareImagePaths(this, selectedPaths);
    }

    /**
     * Moves each selected hidden file back to its original path, reporting byte progress to a ring
     * dialog, and removes the database row of each file it restores.
     */
    private class RestoreFilesTask extends AsyncTask<String, String, Boolean> {
        Dialog progressDialog;
        DonutProgress progressRing;
        TextView titleText, subText, countText;
        /**
         * totalBytes is summed in onPreExecute, processedBytes grows as files move or copy, and
         * lastUpdated is the time of the last throttled progress report.
         */
        long totalBytes = 0, processedBytes = 0, lastUpdated = 0;

        /**
         * selectedPaths and selectedOldPaths are parallel lists: index i holds an item's hidden path
         * and its original path. Every place that edits them adds or removes both together, so
         * they stay the same length.
         */
        @Override
        protected Boolean doInBackground(String... paths) {
            boolean resultOfOperation = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                String fullPath = selectedPaths.get(i);
                String originalFullPath = selectedOldPaths.get(i);
                // The original folder is created again if it no longer exists, so the move or copy
                // has a target directory.
                File parentDirectory = new File(originalFullPath).getParentFile();
                if (parentDirectory != null) {//create directory if not exists
                    if (!parentDirectory.exists()) {
                        boolean isParentCreated = parentDirectory.mkdirs();
                        Log.d("PARENT", String.valueOf(isParentCreated));

                    }
                }
                String fileName = VaultUtils.getFileName(originalFullPath);
                // Files whose status is neither 0 nor 1 are skipped, and their rows stay in the
                // database.
                int status = VaultUtils.isExternalStoragePath(Activity_File_Hidden.this, originalFullPath);

                if (status == 0) {//Internal
                    // A rename is one step, so the file's full length is counted before it. For
                    // example, with files of 10 MB and 30 MB, the first report is 10 of 40 MB, or
                    // 25 percent.
                    processedBytes = processedBytes + new File(fullPath).length();
                    publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(processedBytes));
                    // renameTo moves the file without copying it; if it returns false here, the
                    // file stays hidden and its row is kept.
                    resultOfOperation = new File(fullPath).renameTo(new File(originalFullPath));
                    if (resultOfOperation) {
                        // The media scan lets media apps see the restored file; the row is deleted
                        // by its hidden path.
                        VaultUtils.scanMediaFile(Activity_File_Hidden.this, originalFullPath);
                        database.deleteHiddenFile(fullPath);
                    }
                } else if (status == 1) {//External
                    // The length is read before the rename, because afterwards nothing exists at
                    // the hidden path and length() would return 0.
                    long movedLength = new File(fullPath).length();
                    resultOfOperation = new File(fullPath).renameTo(new File(originalFullPath));
                    if (resultOfOperation) {//moved the file
                        processedBytes = processedBytes + movedLength;
                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(processedBytes));
                    } else {
                        boolean copyResult = false;
                        // When the rename fails, the file is copied instead: through the
                        // storage-access tree if a tree URI is stored, otherwise with a plain file
                        // stream.
                        String externalTreeUri = VaultUtils.getStringPref(Activity_File_Hidden.this, AppConstants.prefExtUriTree, "");

                        if (!externalTreeUri.equals("")) {
                            // The parent directory is the text before the last "/", so
                            // "/storage/card/DCIM/a.jpg" gives "/storage/card/DCIM"; the new
                            // document is created there with an empty MIME type and the original
                            // file name.
                            DocumentFile documentFile = VaultUtils.findDocumentFile(originalFullPath.substring(0, originalFullPath.lastIndexOf("/")), Activity_File_Hidden.this).createFile("", fileName);
                            if (documentFile != null) {
                                try (InputStream inputStream = new FileInputStream(fullPath);
                                     OutputStream outputStream = getContentResolver().openOutputStream(documentFile.getUri())) {
                                    // openOutputStream can return null; then nothing is copied and
                                    // copyResult stays false.
                                    if (outputStream != null) {

                                        int read;
                                        byte[] buffers = new byte[8192];
                                        // The copy runs in 8 KB chunks and stops when read returns
                                        // -1 at end of file; processedBytes grows by each chunk
                                        // written.
                                        while ((read = inputStream.read(buffers)) > 0) {
                                            outputStream.write(buffers, 0, read);
                                            processedBytes = processedBytes + read;
                                            long currentTime = System.currentTimeMillis();
                                            // Progress is published at most once per
                                            // 500 milliseconds since
                                            // lastUpdated, so large copies don't flood the UI
                                            // thread.
                                            if (currentTime - lastUpdated > 500) {
                                                lastUpdated = currentTime;
                                                publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(processedBytes));
                                            }
                                        }
                                        // Closing here, inside the try, means a failure on close
                                        // throws before copyResult is set; the second close by
                                        // try-with-resources has no effect on an already closed
                                        // stream.
                                        inputStream.close();
                                        outputStream.close();
                                        copyResult = true;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no tree URI, a FileOutputStream writes straight to the original
                            // path, replacing any file already there.
                            try (InputStream inputStream = new FileInputStream(fullPath);
                                 OutputStream outputStream = new FileOutputStream(originalFullPath)) {

                                int read;
                                byte[] buffers = new byte[8192];
                                while ((read = inputStream.read(buffers)) > 0) {
                                    outputStream.write(buffers, 0, read);
                                    processedBytes = processedBytes + read;
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime - lastUpdated > 500) {
                                        lastUpdated = currentTime;
                                        publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(processedBytes));
                                    }
                                }
                                inputStream.close();
                                outputStream.close();
                                copyResult = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The hidden file is deleted only after a complete copy; if that delete
                        // fails, the row is kept even though a copy now exists at the original
                        // path.
                        if (copyResult) {
                            resultOfOperation = new File(fullPath).delete();
                        }
                    }
                    // Shared by the move and copy paths of the external branch: a successful move,
                    // or a copy followed by deleting the hidden file, leads to a media scan and
                    // removal of the row.
                    if (resultOfOperation) {
                        VaultUtils.scanMediaFile(Activity_File_Hidden.this, originalFullPath);
                        database.deleteHiddenFile(fullPath);
                    }
                }
            }
            // onPostExecute does not read the returned value.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // New empty lists are set before the reload so no row stays highlighted.
            selectedPaths = new ArrayList<>();
            selectedOldPaths = new ArrayList<>();
            loadHiddenFiles();
            adapter.notifyDataSetChanged();
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            // Follows the same rule as DeleteFilesTask: single-file actions skip onBackPressed,
            // and bottom-menu actions leave selection mode.
            if (!suppressBackOnFinish)
                onBackPressed();
            suppressBackOnFinish = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {

                String fileNumber = values[0];
                String totalSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
                String currentProgress = VaultUtils.formatByteSize(Long.parseLong(values[2]));

                long percent = Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]);

                progressRing.setProgress((int) percent);
                subText.setText(currentProgress.concat("/").concat(totalSize));
                // The file count uses selectedPaths.size(), read on the UI thread while the task
                // is still running.
                countText.setText(fileNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // The ring dialog cannot be cancelled, and its total is the sum of the hidden files'
            // sizes; File.length returns 0 for a missing file, so such a file adds nothing. The
            // counter starts at "1/n".
            progressDialog = new Dialog(Activity_File_Hidden.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            progressRing = progressDialog.findViewById(R.id.donut_progress);
            titleText = progressDialog.findViewById(R.id.textViewTitle);
            titleText.setText(getString(R.string.decrypting));
            subText = progressDialog.findViewById(R.id.textViewSubText);
            countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);
            totalBytes = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                totalBytes = totalBytes + new File(selectedPaths.get(i)).length();
            }
            progressRing.setMax(100);
            subText.setText("0".concat("/").concat(VaultUtils.formatByteSize(totalBytes)));
            countText.setText("1".concat("/").concat(String.valueOf(selectedPaths.size())));
            progressRing.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * Gives the floating button a tint list with a single colour entry, so it shows primary.
     */
    private void applyColor(int primary) {
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{primary}));
    }

    /**
     * Handles the bottom-menu buttons shown in selection mode. For restore, an interstitial is
     * requested first when online and not upgraded, but the restore starts at once without waiting
     * for the ad.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layHide:
                if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) loadInterstitialAd();
                startRestore();
                break;
            case R.id.layDelete:
                confirmDelete();
                break;
            case R.id.layShare:
                shareSelectedFiles();
                break;
        }
    }

    /**
     * The banner is made visible only once an ad has loaded.
     */
    private void loadBannerAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * The ad unit ID comes from a string resource. On failure the stored ad is cleared; on success
     * it is stored and shown right away.
     */
    private void loadInterstitialAd() {

        // Create a new ad request object.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load the new interstitial ad.
        InterstitialAd.load(
                this,
                getString(R.string.adsInterstitialID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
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

    /**
     * Does nothing when no ad is stored; once the ad has shown full screen its reference is
     * cleared, so each loaded ad is shown at most once.
     */
    private void showInterstitialAd() {

        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Code to be executed when the ad showed full screen content.
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Code to be executed when the ad dismissed full screen content.
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Code to be executed when the ad failed to show full screen content.
                }
            });
        }
    }

    /**
     * Also reached from the home button and from both tasks. In selection mode it clears the lists
     * in place, restores the button and menus, reattaches the long-click listener detached on
     * entry, and brings back the back arrow and the edit item; otherwise it closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            selectedPaths.clear();
            selectedOldPaths.clear();
            adapter.notifyDataSetChanged();
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topMenu.setVisibility(View.GONE);
            listView.setOnItemLongClickListener(this);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
            if (editMenuItem != null)
                editMenuItem.setVisible(true);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme index and colours are read before setContentView, because applyTheme has to
        // run before the layout is inflated.
        themeIndex = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppNumber, 0);
        int primaryColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();
        setContentView(R.layout.vault_activity_files_hidden);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        database = new VaultDatabase(this);

        fab = findViewById(R.id.fab);
        applyColor(primaryColor);

        // Opens the picker for the same folder; onResume reloads the list on return, so newly
        // hidden files show up.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_File_Hidden.this, Activity_File_Picker.class);
                intent.putExtra("FOLDER_NAME", folderName);
                startActivity(intent);
            }
        });

        // Without extras folderName stays empty and the title is not set.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            folderName = bundle.getString("FOLDER_NAME");
            setTitle(folderName);
        }

        listView = findViewById(R.id.listView1);
        noPhotoLayout = findViewById(R.id.layNoPhoto);
        TextView noPhotoText = findViewById(R.id.textViewNoPhoto);
        noPhotoText.setText(getString(R.string.strNoHiddenFilesFoundTapToHideOne));

        // In selection mode a tap toggles the row; otherwise it opens the options dialog for that
        // file.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode) {
                    toggleSelection(position);
                } else
                    showFileOptions(position);
            }
        });
        listView.setOnItemLongClickListener(this);

        topMenu = findViewById(R.id.layTop);
        topMenu.setVisibility(View.GONE);

        bottomMenu = findViewById(R.id.layBottomMenu);
        accentColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
        bottomMenu.setBackgroundColor(accentColor);
        bottomMenu.setVisibility(View.GONE);

        LinearLayout hide = findViewById(R.id.layHide);
        hide.setOnClickListener(this);

        LinearLayout delete = findViewById(R.id.layDelete);
        delete.setOnClickListener(this);

        LinearLayout share = findViewById(R.id.layShare);
        share.setOnClickListener(this);

        selectCountText = findViewById(R.id.textViewSelectImages);

        selectAllIcon = findViewById(R.id.imageViewSelectAll);
        selectAllIcon.setImageResource(R.drawable.ic_uncheck);
        // If everything is selected, this clears the selection; otherwise it rebuilds both lists
        // from fileItems in order, so they stay parallel. With 2 of 5 selected, one tap gives
        // "(5/5)" and a second gives "(0/5)"; with an empty list, 0 equals 0, so it clears and
        // shows "(0/0)".
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectionCount = selectedPaths.size();
                if (selectedPaths.size() == fileItems.size()) {
                    selectionCount = 0;
                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                } else {
                    selectionCount = selectedPaths.size();
                    selectedOldPaths = new ArrayList<>();
                    selectedPaths = new ArrayList<>();
                    for (int i = 0; i < fileItems.size(); i++) {
                        selectedPaths.add(fileItems.get(i).getPath());
                        selectedOldPaths.add(fileItems.get(i).getOldPath());
                    }
                    selectionCount = selectedPaths.size();
                    selectAllIcon.setImageResource(R.drawable.ic_check);
                }
                String selectTitle = "Select Images" + " (" + selectionCount + "/" + fileItems.size() + ")";
                selectCountText.setText(selectTitle);
                adapter.notifyDataSetChanged();
            }
        });

        ImageView hideImage = findViewById(R.id.imageViewHide);
        ImageView deleteImage = findViewById(R.id.imageViewDelete);
        ImageView shareImage = findViewById(R.id.imageViewShare);

        // The bottom-menu icons are tinted white to stand out on the accent-coloured bar.
        hideImage.setColorFilter(Color.parseColor("#FFFFFF"));
        deleteImage.setColorFilter(Color.parseColor("#FFFFFF"));
        shareImage.setColorFilter(Color.parseColor("#FFFFFF"));

        // The bottom-menu hide button becomes an unhide button, since its action here restores
        // files.
        TextView hideText = findViewById(R.id.textViewHide);
        hideText.setText(getString(R.string.strUnhide));
        hideImage.setImageResource(R.drawable.ic_unlock);

        // The banner loads only when online and when the pro-upgrade preference is empty.
        if (VaultUtils.isNetworkConnected(this) && VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) loadBannerAd();
    }

    /**
     * The edit item is the first entry of the menu and is hidden while the list is empty;
     * loadHiddenFiles calls invalidateOptionsMenu so this runs again after each reload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);
        if (fileItems.size() == 0)
            editMenuItem.setVisible(false);
        else
            editMenuItem.setVisible(true);
        return true;
    }

    /**
     * Destroys the banner view, if one was loaded, before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * A long press enters selection mode and selects the pressed row. It is consumed, so lifting
     * the finger does not tap the row as well. The listener is then detached, so while selecting
     * only taps toggle rows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            selectionMode = false;
            fab.show();
            bottomMenu.setVisibility(View.GONE);
            topMenu.setVisibility(View.GONE);
        } else {
            selectionMode = true;
            fab.hide();
            bottomMenu.setVisibility(View.VISIBLE);
            topMenu.setVisibility(View.VISIBLE);
            listView.setOnItemLongClickListener(null);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
            }
            if (editMenuItem != null)
                editMenuItem.setVisible(false);

            // The row is selected after the menus appear, so the counter text and select-all icon
            // are updated along with it.
            toggleSelection(position);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit enters selection mode without selecting anything and sets the counter to "Select
        // Files(k/n)"; home goes through onBackPressed, so it either leaves selection mode or
        // closes the screen.
        switch (item.getItemId()) {

            case R.id.action_edit:
                if (!selectionMode) {
                    selectionMode = true;
                    fab.hide();
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                    listView.setOnItemLongClickListener(null);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
                    }
                    if (editMenuItem != null)
                        editMenuItem.setVisible(false);
                    String selectTitle = "Select Files" + "(" + selectedPaths.size() + "/" + fileItems.size() + ")";
                    selectCountText.setText(selectTitle);
                    selectAllIcon.setImageResource(R.drawable.ic_uncheck);
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the banner while the activity is not in the foreground.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Also runs on the first start, which is where the list first loads. The empty-state view is
     * shown first, and loadHiddenFiles hides it again if any rows come back.
     */
    @Override
    public void onResume() {
        super.onResume();
        noPhotoLayout.setVisibility(View.VISIBLE);
        loadHiddenFiles();
        if (adView != null) {
            adView.resume();
        }
    }
}
