/*
 * Lists a folder of device storage, filtered by the suffixes and hidden-file flag passed in the
 * launching intent, and lets the user open, share, delete or move files into the vault. Folder
 * taps go down a level and back presses go up, each through refreshFileList, which refills the
 * shared files list that FileListAdapter draws. A long press or the edit menu enters selection
 * mode, where selectedFiles gathers the checked entries for the bottom menu's hide, delete and
 * share actions. Hiding runs MoveFilesTask off the UI thread. When a move to removable storage
 * fails, a tutorial asks for a document tree, and onActivityResult retries the move through
 * moveFilesToSdCard.
 */
package com.dev.mediavault.vault.files;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity that holds all picker state; the inner tasks, the adapter and the dialogs read and
 * write its fields directly.
 */
public class Activity_File_Picker extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	private LinearLayout topLayout;
	private ImageView selectAllImage;
	private TextView selectionText;
	private TextView noFilesText;
	/**
	 * Filled from the FOLDER_NAME extra and stored with each hidden-file record; becomes null when
	 * extras exist but that key is absent.
	 */
	private String folderName = "";
	private ListView listView;
	private LinearLayout bottomMenu;
	
	/**
	 * Folder being listed: starts at the external storage root or the file_path extra, and changes
	 * on folder taps and back presses.
	 */
	private File currentDirectory;

	/**
	 * Suffixes that ExtensionFilter matches with endsWith; an empty array lets every file through.
	 */
	private String[] acceptedExtensions;
	private boolean showHidden = false;
	/**
	 * Entries of currentDirectory after filtering and sorting; every FileListAdapter gets this
	 * same list object, so refreshFileList clears and refills it in place.
	 */
	private ArrayList<File> files = new ArrayList<>();

	/**
	 * Checked files for the bottom-menu actions; reassigned to new lists at several points, which
	 * works because getView reads this field on each call rather than keeping a copy.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<>();

	private FileListAdapter adapter;

	private VaultDatabase fileHistoryDb;

	/**
	 * First item of menu_edit; stays null until onCreateOptionsMenu runs, hence the null checks
	 * elsewhere.
	 */
	private MenuItem editMenuItem;
	
	private int accentColor;
	
	/**
	 * Set in MoveFilesTask.onPreExecute: 0 renames into the vault folder, 1 moves to the preferred
	 * external path, and any other value fails every file.
	 */
	private int storageType = 0;

	/**
	 * True while the bottom menu shows; item taps then toggle files instead of opening them.
	 */
	private boolean selectionMode = false;
	/**
	 * Set by refreshFileList when at least one listed entry is a regular file; drives the edit
	 * item's visibility.
	 */
	boolean hasFiles = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the theme here
		applyTheme();

		setContentView(R.layout.activity_file_picker);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(getString(R.string.strSelectFiles));

		// Defaults to the external storage root; a non-null file_path extra replaces it below.
		currentDirectory = Environment.getExternalStorageDirectory();
		fileHistoryDb = new VaultDatabase(this);

		noFilesText = findViewById(R.id.textViewNoFilesFound);
		
		selectionText = findViewById(R.id.textViewSelectImages);
		
		selectAllImage = findViewById(R.id.imageViewSelectAll);
		selectAllImage.setImageResource(R.drawable.ic_uncheck);

		adapter = new FileListAdapter(this, files);

		listView = findViewById(R.id.listView1);
		listView.setAdapter(adapter);

		// Empty until the accepted_file_extensions extra supplies suffixes, so by default every
		// file passes ExtensionFilter.
		acceptedExtensions = new String[] {};

		if (getIntent().hasExtra("file_path")) {
			String filePath = getIntent().getStringExtra("file_path");

			if (filePath != null) {
				currentDirectory = new File(filePath);
			}
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
		}


		if (getIntent().hasExtra("show_hidden_files")) {
			showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
		}

		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");

			if (collection != null) {
				acceptedExtensions = collection.toArray(new String[0]);
			}
		}

		// In selection mode only regular files toggle and update the count label; outside it a
		// folder becomes the new currentDirectory and a file opens the single-file dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				final File file = files.get(pos);
				if (selectionMode) {
					if (file.isFile()) {
						if (selectedFiles.contains(file)) {
							selectedFiles.remove(file);
						} else {
							selectedFiles.add(file);
						}
						adapter.notifyDataSetChanged();
						// files.size counts folders too, e.g. with 2 files checked in a listing of
						// 3 folders and 2 files the label reads Select Files (2/5).
						String text = "Select Files (" + selectedFiles.size() + "/" + files.size() + ")";
						selectionText.setText(text);
					}
				} else {
					if (file.isDirectory()) {
						currentDirectory = file;
						// true gives a fresh adapter when entering a folder.
						refreshFileList(true);
					} else {
						showFileOptions(pos);
					}
				}
			}
		});
		
		listView.setOnItemLongClickListener(this);
		
		adapter = new FileListAdapter(this, files);
		listView.setAdapter(adapter);
		
		topLayout = findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);
		
		bottomMenu = findViewById(R.id.layBottomMenu);
		// Falls back to colorPrimary when no color is stored; the same value tints the bottom
		// menu, dialog titles and list icons.
		accentColor = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenu.setBackgroundColor(accentColor);
		bottomMenu.setVisibility(View.GONE);
		
		LinearLayout hideLayout = findViewById(R.id.layHide);
		LinearLayout deleteLayout = findViewById(R.id.layDelete);
		LinearLayout shareLayout = findViewById(R.id.layShare);
		
		hideLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		
		selectionText = findViewById(R.id.textViewSelectImages);
		
		selectAllImage = findViewById(R.id.imageViewSelectAll);
		selectAllImage.setImageResource(R.drawable.ic_uncheck);
		
		ImageView hideImage = findViewById(R.id.imageViewHide);
		ImageView deleteImage = findViewById(R.id.imageViewDelete);
		ImageView shareImage = findViewById(R.id.imageViewShare);
		
		hideImage.setColorFilter (Color.parseColor ("#FFFFFF"));
		deleteImage.setColorFilter (Color.parseColor ("#FFFFFF"));
		shareImage.setColorFilter (Color.parseColor ("#FFFFFF"));
		
		selectAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Compares counts: when everything listed is selected it clears, otherwise it
				// selects all entries, folders included.
				if (selectedFiles.size() == files.size()) {
					selectedFiles = new ArrayList<File>();
					selectAllImage.setImageResource(R.drawable.ic_uncheck);
				} else {
					selectedFiles = new ArrayList<File>();
					selectedFiles.addAll(files);
					selectAllImage.setImageResource(R.drawable.ic_check);
				}
				String text = "Select Files (" + selectedFiles.size() + "/" + files.size() + ")";
				selectionText.setText(text);
				adapter.notifyDataSetChanged();
			}
		});

		hideImage.setImageResource(R.drawable.ic_lock);

		// The banner is requested only with a network connection and while the pro-upgrade
		// preference is empty.
		if (VaultUtils.isNetworkConnected(this)){
			if(VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) {
				loadBannerAd();
			}
		}
	}

	/**
	 * Flips one entry in or out of selectedFiles, then refreshes the label and the select-all
	 * icon, which shows checked only when the counts match, e.g. 5 of 5.
	 */
	private void toggleSelection(int position) {
		if (selectedFiles.contains(files.get(position))) {
			selectedFiles.remove(files.get(position));
		} else {
			selectedFiles.add(files.get(position));
		}

		String text = "Select Files (" + selectedFiles.size() + "/" + files.size() + ")";
		selectionText.setText(text);

		if (selectedFiles.size() == files.size()) {
			selectAllImage.setImageResource(R.drawable.ic_check);
		} else {
			selectAllImage.setImageResource(R.drawable.ic_uncheck);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Set only by loadBannerAd; onPause, onResume and onDestroy act on it when present.
	 */
	AdView bannerAd;
	/**
	 * Holds a loaded interstitial until it is shown; cleared on load failure and once the ad has
	 * shown.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Called from onAdLoaded, so a loaded ad appears at once; does nothing when no ad is held.
	 */
	private void showInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.show(this);
			// The callback is attached right after show; only the shown event acts, dropping the
			// reference so the same ad is not shown again.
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
	 * Starts an asynchronous load with the ad unit ID from resources; the callback stores the ad
	 * and shows it immediately.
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
				// Qualified with the outer class because the callback parameter shadows the field.
				Activity_File_Picker.this.interstitialAd = interstitialAd;
				showInterstitialAd();
			}
		});
	}

	/**
	 * Requests a banner into the layout's adView and makes the view visible only after an ad
	 * arrives.
	 */
	private void loadBannerAd() {
		bannerAd = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				bannerAd.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
	}

	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Maps the stored theme number 0 to 24 to the matching AppThemeForAll style; any other number
	 * leaves the manifest theme. It runs before setContentView so the views inflate with that
	 * theme.
	 */
	private void applyTheme() {
		int theme = VaultUtils.getIntPref(this, AppConstants.prefSelectedAppNumber,0);

		if (theme == 0){
			setTheme(R.style.AppThemeForAll);
		}

		if (theme == 1){
			setTheme(R.style.AppThemeForAll1);
		}

		if (theme == 2){
			setTheme(R.style.AppThemeForAll2);
		}

		if (theme == 3){
			setTheme(R.style.AppThemeForAll3);
		}

		if (theme == 4){
			setTheme(R.style.AppThemeForAll4);
		}

		if (theme == 5){
			setTheme(R.style.AppThemeForAll5);
		}

			if (theme == 6){
			setTheme(R.style.AppThemeForAll6);
		}

		if (theme == 7){
			setTheme(R.style.AppThemeForAll7);
		}

		if (theme == 8){
			setTheme(R.style.AppThemeForAll8);
		}

		if (theme == 9){
			setTheme(R.style.AppThemeForAll9);
		}

		if (theme == 10){
			setTheme(R.style.AppThemeForAll10);
		}
		
		if (theme == 11){
			setTheme(R.style.AppThemeForAll11);
		}

		if (theme == 12){
			setTheme(R.style.AppThemeForAll12);
		}

		if (theme == 13){
			setTheme(R.style.AppThemeForAll13);
		}

		if (theme == 14){
			setTheme(R.style.AppThemeForAll14);
		}

		if (theme == 15){
			setTheme(R.style.AppThemeForAll15);
		}

		if (theme == 16){
			setTheme(R.style.AppThemeForAll16);
		}

		if (theme == 17){
			setTheme(R.style.AppThemeForAll17);
		}
			
			if (theme == 18){
			setTheme(R.style.AppThemeForAll18);
		}

		if (theme == 19){
			setTheme(R.style.AppThemeForAll19);
		}

		if (theme == 20){
			setTheme(R.style.AppThemeForAll20);
		}

		if (theme == 21){
			setTheme(R.style.AppThemeForAll21);
		}

		if (theme == 22){
			setTheme(R.style.AppThemeForAll22);
		}

		if (theme == 23){
			setTheme(R.style.AppThemeForAll23);
		}

		if (theme == 24){
			setTheme(R.style.AppThemeForAll24);
		}
	}

	/**
	 * Rebuilds files from currentDirectory by filtering on extension, dropping hidden entries
	 * unless showHidden is set, and sorting, then updates the title, the adapter, the empty-folder
	 * text and the edit item.
	 */
	protected void refreshFileList(boolean updateAdapter) {
		files.clear();

		hasFiles = false;

		ExtensionFilter filenameFilter = new ExtensionFilter(acceptedExtensions);

		// If the user has not navigated to 'internal storage' yet, don't let
		// them navigate lower
		if (currentDirectory.getAbsolutePath().length() < Environment.getExternalStorageDirectory().getAbsolutePath().length()) {
			onBackPressed();
			return;
		}

		// listFiles returns null for an unreadable folder, which leaves the list empty and shows
		// the no-files text.
		File[] entries = currentDirectory.listFiles(filenameFilter);

		if (entries != null && entries.length > 0) {
			for (File file : entries) {
				// Hidden entries stay out unless show_hidden_files was passed as true.
				if (!file.isHidden() || showHidden) {
					if (file.isFile()) {
						hasFiles = true;
					}
					files.add(file);
				}
			}

			Collections.sort(files, new FileComparator());
		}

		String name = currentDirectory.getName();
		// A folder named 0 is titled with the internal-storage string instead.
		name = name.equals("0") ? getString(R.string.strInternalStorage) : name;
		setTitle(name);

		// Entering a folder passes true for a new adapter; going back or resuming passes false and
		// only notifies the existing one.
		if (listView.getAdapter() == null || updateAdapter) {
			adapter = new FileListAdapter(this, files);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		if (files.size() == 0) {
			noFilesText.setVisibility(View.VISIBLE);
		} else {
			noFilesText.setVisibility(View.GONE);
		}

		// Before the options menu exists this is skipped; onCreateOptionsMenu applies hasFiles
		// itself.
		if (editMenuItem != null) {
			if (hasFiles) {
				editMenuItem.setVisible(true);
			} else {
				editMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Accepts every folder, plus files whose name ends with any accepted suffix; with null or no
	 * suffixes every file passes. Matching is case-sensitive, e.g. .jpg accepts a.jpg but not
	 * A.JPG.
	 */
	private static class ExtensionFilter implements FilenameFilter {
		private String[] extensions;

		ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (new File(dir, name).isDirectory()) {
				// Allow directories
				return true;
			}

			if (extensions != null && extensions.length > 0) {
				for (String extension : extensions) {
					if (name.endsWith(extension)) {
						return true;
					}
				}
				return false;
			}

			return true;
		}
	}

	/**
	 * Sorts folders before files and then by name ignoring case, e.g. Docs, music, a.txt, B.pdf.
	 */
	private static class FileComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			if (f1 == f2) {
				return 0;
			}
			if (f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if (f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort entries of the same kind alphabetically
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}

	/**
	 * Shows a toast for an empty selection; otherwise MoveFilesTask moves selectedFiles on a
	 * background thread.
	 */
	private void hideSelectedFiles() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files selected", Toast.LENGTH_SHORT).show();
		} else {
			new MoveFilesTask().execute();
		}
	}

	/**
	 * Set by the single-file dialog actions so that a task's completion skips onBackPressed; each
	 * task resets it to false afterwards.
	 */
	private boolean skipBack = false;
	
	/**
	 * Retries the pending move through the document tree: an original is deleted and recorded as
	 * hidden only when the move task left a complete copy of it in the vault. It returns false
	 * when any file was not moved, or on an exception. It navigates back once the loop ends,
	 * whatever the per-file results were.
	 */
	private boolean moveFilesToSdCard() {
		boolean success = false;
		try {
			// Looks up the tree document for the current folder; a null result skips the loop and
			// returns false.
			DocumentFile documentFile = VaultUtils.findDocumentFile(currentDirectory.getAbsolutePath(), this);
			
			if (documentFile != null) {
				success = true;
				for (int i = 0; i < selectedFiles.size(); i++) {
					
					File selectedFile = selectedFiles.get(i);
					// Finds the original by name inside the granted tree.
					DocumentFile file = documentFile.findFile(VaultUtils.getFileName(selectedFile.getAbsolutePath()));
					String selectedFileName = VaultUtils.getFileName(selectedFile.getAbsolutePath());
					// Where MoveFilesTask copied the file: the preferred external path plus the
					// same name.
					final String finalPath = VaultUtils.getStringPref(this, AppConstants.prefExtStoragePath, "") + "/" + selectedFileName;
					
					// Order matters: the existence and length checks on the copy come first, and
					// && stops before file.delete when either fails, so the original is deleted
					// only beside a copy of equal size.
					if (file != null && new File(finalPath).isFile() && new File(finalPath).length() == selectedFile.length() && file.delete()) {
						fileHistoryDb.insertHiddenFile(selectedFile.getAbsolutePath(), finalPath, folderName,AppConstants.filesFolderName);
						// Drops the entry from the listing at once; this runs on the UI thread
						// from onActivityResult.
						files.remove(selectedFile);
					} else {
						success = false;
					}
				}
				
				onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Moves selectedFiles in doInBackground and reports progress as three strings: file number,
	 * total bytes and bytes copied so far. onPreExecute builds the dialog, totals the sizes and
	 * picks storageType. onPostExecute drops moved entries, then either shows the write-access
	 * tutorial or clears the selection and calls onBackPressed unless skipBack is set.
	 */
	private class MoveFilesTask extends AsyncTask<String, String, Boolean> {
		Dialog progressDialog;
		TextView titleText;
		TextView subText;
		TextView countText;

		/**
		 * The byte counters feed the donut percentage; lastUpdateTime limits copy-loop updates to
		 * one every 500 ms.
		 */
		long totalFileSize = 0;
		long copiedFileSize = 0;
		long lastUpdateTime = 0;
		
		DonutProgress donutProgress;
		/**
		 * Tree document for the current folder, found in onPreExecute only for type 1 with a saved
		 * tree URI; it deletes originals when File.delete fails.
		 */
		DocumentFile documentFile = null;
		// Moved files leave the listing on the UI thread, in onPostExecute.
		ArrayList<File> movedFiles = new ArrayList<>();

		@Override
		protected Boolean doInBackground(String[] params) {
			// Holds the outcome of the last file processed, which becomes the task result; stays
			// false for an empty selection.
			boolean success = false;
			
			for (int i = 0; i < selectedFiles.size(); i++) {
				final File selectedFile = selectedFiles.get(i);
				String selectedFileName = VaultUtils.getFileName(selectedFile.getAbsolutePath());
				String finalPath = "";
				
				// Type 0 reports the whole file as copied before the rename, since a rename copies
				// no bytes.
				if (storageType == 0) {
					copiedFileSize = copiedFileSize + selectedFile.length();
					publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(copiedFileSize));
					
					String hiddenDir = Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix;
					
					// A name already in the vault gets a number before its extension, e.g. a second
					// "a.pdf" is stored as "a_1.pdf", so the rename does not overwrite the first.
					int dot = selectedFileName.lastIndexOf('.') > 0 ? selectedFileName.lastIndexOf('.') : selectedFileName.length();
					finalPath = VaultUtils.freeVaultPath(hiddenDir, selectedFileName.substring(0, dot), selectedFileName.substring(dot));
					success = selectedFile.renameTo(new File(finalPath));
				} else if (storageType == 1) {
					// Type 1 first tries a plain rename to the preferred external path, keeping
					// the file name.
					finalPath = VaultUtils.getStringPref(Activity_File_Picker.this, AppConstants.prefExtStoragePath, "") + "/" + selectedFileName;
					
					success = selectedFile.renameTo(new File(finalPath));

					if (success) {
						copiedFileSize = copiedFileSize + selectedFile.length();
						publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(copiedFileSize));
						
					}else {
						boolean copied = false;
						try (InputStream in = new FileInputStream(selectedFile);
							 OutputStream out = new FileOutputStream(finalPath)) {
							
							byte[] buf = new byte[1024];
							int len;
							long currentTime = 0;
							
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
								copiedFileSize = copiedFileSize + len;
								
								currentTime = System.currentTimeMillis();
								// lastUpdateTime starts at 0, so the first chunk of the task
								// always publishes.
								if (currentTime - lastUpdateTime > 500) {
									lastUpdateTime = currentTime;
									publishProgress(String.valueOf(i + 1), String.valueOf(totalFileSize), String.valueOf(copiedFileSize));
								}
							}
							in.close();
							out.close();
							copied = true;
							// copied is set before the delete, so a failed delete still lets the
							// tree fallback below run.
							success = selectedFile.delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// The original goes through the tree only once the vault holds all of it.
						if (!success && copied) {
							if (documentFile != null) {
								DocumentFile file = documentFile.findFile(VaultUtils.getFileName(selectedFile.getAbsolutePath()));
								
								if (file != null) {
									success = file.delete();
								}
							}
						}
					}
				} else {
					success = false;
				}
				
				// Each successful move gets a media scan of the old path, a history record from
				// old path to vault path, and a place in movedFiles.
				if (success) {
					VaultUtils.scanMediaFile(Activity_File_Picker.this, selectedFile.getAbsolutePath());
					fileHistoryDb.insertHiddenFile(selectedFile.getAbsolutePath(), finalPath, folderName,AppConstants.filesFolderName);
					movedFiles.add(selectedFile);
				}
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, where the adapter's list can be changed and redrawn.
			files.removeAll(movedFiles);
			adapter.notifyDataSetChanged();
			// A failed type 1 move asks for tree access; selectedFiles is kept so onActivityResult
			// can retry with moveFilesToSdCard.
			if (storageType == 1 && !result) {
				showWriteAccessTutorial();
			} else {
				selectedFiles = new ArrayList<>();

				// onResume reloads the listing from disk.
				onResume();

				if (!skipBack) {
					onBackPressed();
				}
				skipBack = false;
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(String[] values) {
			super.onProgressUpdate(values);
			try {
				String currentFileCount = values[0];
				String displayTotalFileSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
				String displayCopiedFileSize = VaultUtils.formatByteSize(Long.parseLong(values[2]));
				donutProgress.setProgress((int) (Long.parseLong(values[2]) * 100 / Long.parseLong(values[1])));
				subText.setText(displayCopiedFileSize.concat("/").concat(displayTotalFileSize));
				// Shows the current file number over the selection size, e.g. 2/4.
				countText.setText(currentFileCount.concat("/").concat(String.valueOf(selectedFiles.size())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(Activity_File_Picker.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			
			donutProgress = progressDialog.findViewById(R.id.donut_progress);
			
			titleText = progressDialog.findViewById(R.id.textViewTitle);
			titleText.setText(getString(R.string.decrypting));
			
			subText = progressDialog.findViewById(R.id.textViewSubText);
			countText = progressDialog.findViewById(R.id.textViewNumberOfFiles);
			
			totalFileSize = 0;
			for (int i = 0; i < selectedFiles.size(); i++) {
				totalFileSize = totalFileSize + selectedFiles.get(i).length();
			}
			
			donutProgress.setMax(100);
			subText.setText("0/".concat(VaultUtils.formatByteSize(totalFileSize)));
			countText.setText("1/".concat(String.valueOf(selectedFiles.size())));
			donutProgress.setProgress(0);
			
			progressDialog.show();
			
			storageType = VaultUtils.isExternalStoragePath(Activity_File_Picker.this, currentDirectory.getAbsolutePath());
			
			String uriExternal = VaultUtils.getStringPref(Activity_File_Picker.this, AppConstants.prefExtUriTree, "");
			
			// Without a saved tree URI documentFile stays null, so type 1 has no fallback after
			// File.delete fails.
			if (storageType == 1 && !uriExternal.equals("")) {
				documentFile = VaultUtils.findDocumentFile(currentDirectory.getAbsolutePath(), Activity_File_Picker.this);
			}
		}
	}

	/**
	 * Asks before bulk deletion; only the positive button starts DeleteFilesTask.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Delete file").setMessage("Are you sure you want to delete selected files?")
				.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteFilesTask().execute();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void shareSelectedFiles() {
		VaultUtils.shareImageFiles(this, selectedFiles);
	}

	/**
	 * Deletes each selected file in the background and rescans its path when the delete succeeds;
	 * onPostExecute does not read the returned outcome.
	 */
	private class DeleteFilesTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String[] params) {
			boolean success = false;
			for (int i = 0; i < selectedFiles.size(); i++) {
				success = selectedFiles.get(i).delete();

				if (success) {
					VaultUtils.scanMediaFile(Activity_File_Picker.this, selectedFiles.get(i).getAbsolutePath());
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Clears the selection, reloads through onResume and, unless a single-file delete set
			// skipBack, leaves selection mode through onBackPressed.
			selectedFiles = new ArrayList<>();
			onResume();
			if (!skipBack) {
				onBackPressed();
			}
			skipBack = false;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_File_Picker.this);

			progressDialog.setTitle("Deleting file");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onBackPressed() {

		if (selectionMode) {
			selectedFiles.clear();
			adapter.notifyDataSetChanged();

			selectionMode = false;

			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

			// Restores the long-press listener that entering selection mode removed.
			listView.setOnItemLongClickListener(this);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}

			if (editMenuItem != null) {
				editMenuItem.setVisible(true);
			}

		} else if (currentDirectory.getParentFile() != null) {
			currentDirectory = currentDirectory.getParentFile();
			refreshFileList(false);

		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layHide:
				if (VaultUtils.isNetworkConnected(this)) {
					if(VaultUtils.getStringPref(this, AppConstants.prefProAppUpgrade, "").equals("")) {
						loadInterstitialAd();
					}
				}
				hideSelectedFiles();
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
	 * Builds a dialog for one entry with hide, open, share and delete actions, titled with its
	 * name on the accent color; each action reads files.get(position) when pressed.
	 */
	private void showFileOptions(final int position) {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_vault_files_single);

		if (dialog.getWindow() != null) {
			dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		TextView titleText = dialog.findViewById(R.id.textViewTitle);
		titleText.setText(files.get(position).getName());
		titleText.setBackgroundColor(accentColor);

		LinearLayout hideLayout = dialog.findViewById(R.id.layHide);
		LinearLayout openLayout = dialog.findViewById(R.id.layOpen);
		LinearLayout shareLayout = dialog.findViewById(R.id.layShare);
		LinearLayout deleteLayout = dialog.findViewById(R.id.layDelete);

		TextView hideText = dialog.findViewById(R.id.textViewHide);
		hideText.setText(getString(R.string.strHide));

		hideLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Picker.this);
				builder.setMessage(getString(R.string.strAreYouSureYouWantToHide).concat(" ")
						.concat(files.get(position).getName()).concat("?"));
				builder.setPositiveButton(getString(R.string.strHide), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reuses the bulk path with this file added to selectedFiles; skipBack
						// keeps the task from calling onBackPressed afterwards.
						selectedFiles.add(files.get(position));

						skipBack = true;

						hideSelectedFiles();
					}
				});
				builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();

				dialog.dismiss();
			}
		});

		openLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The content URI uses the package name plus .provider as authority, and the
					// read grant lets the viewer open it; with no matching app a toast reports an
					// unknown type.
					Uri uri = FileProvider.getUriForFile(Activity_File_Picker.this, getPackageName() + ".provider", files.get(position));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Activity_File_Picker.this, getString(R.string.strUnknownFileType), Toast.LENGTH_SHORT).show();
				}

				dialog.dismiss();
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A local list shadows the field, so sharing one file leaves the selection
				// untouched.
				ArrayList<File> selectedFiles = new ArrayList<>();
				selectedFiles.add(files.get(position));

				VaultUtils.shareImageFiles(Activity_File_Picker.this, selectedFiles);

				dialog.dismiss();
			}
		});

		deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_File_Picker.this);
				builder.setMessage(getString(R.string.strAreYouSureYouWantToDelete).concat(" ")
						.concat(files.get(position).getName()).concat("?"));
				builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedFiles.add(files.get(position));

						skipBack = true;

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

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
		
		if (selectionMode) {
			selectionMode = false;
			
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		} else {
			if (files.get(pos).isFile()) {
				selectionMode = true;
				
				bottomMenu.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				
				// Long presses are switched off during selection; onBackPressed turns them back
				// on.
				listView.setOnItemLongClickListener(null);
				
				if (getSupportActionBar() != null) {
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				}
				if (editMenuItem != null) {
					editMenuItem.setVisible(false);
				}
				
				toggleSelection(pos);
			}
		}
		
		return true;
	}

	/**
	 * Draws the shared files list: each row gets a name, an item count or size, a type icon or
	 * thumbnail, and a highlight when selected. It keeps the list it was given, so
	 * refreshFileList's in-place updates reach it.
	 */
	class FileListAdapter extends BaseAdapter {
		ArrayList<File> files;
		Context context;

		FileListAdapter(Context c, ArrayList<File> f) {
			context = c;
			files = f;
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int pos) {
			return files.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View view, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled through the ViewHolder tag, so the icon, tint and texts below are
			// set again on every call.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.vault_activity_files_hidden_list_items, parent, false);

				holder = new ViewHolder();

				holder.nameText = view.findViewById(R.id.textViewFolderName);
				holder.countText = view.findViewById(R.id.textViewFolderItemCount);
				holder.thumbnail = view.findViewById(R.id.imageViewCoverImage);
				holder.mainLayout = view.findViewById(R.id.layMain);
				holder.checkBox = view.findViewById(R.id.checkBox1);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			File file = files.get(pos);
			
			// Icons take the accent tint; image, video and apk thumbnails clear it.
			holder.thumbnail.setColorFilter(accentColor);
			holder.nameText.setText(file.getName());

			if (file.isDirectory()) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_folder);

				int count = 0;

				// The count is the raw listFiles length, hidden and unfiltered entries included,
				// and 0 when the folder cannot be read.
				File[] files = file.listFiles();
				if (files != null) {
					count = files.length;
				}

				holder.countText.setText(String.valueOf(count).concat(" ").concat(getString(R.string.strFiles)));

			} else {
				holder.thumbnail.setImageResource(R.drawable.ic_file_file);
				holder.countText.setText(VaultUtils.formatByteSize(file.length()));
			}

			// Pick a thumbnail or a type icon from the path
			if (VaultUtils.isImageFile(file.getAbsolutePath())) {
				try {
					String imagePath = file.getAbsolutePath();

					if (!imagePath.equals("")) {
						// Picasso loads the image at 256 by 256, center-cropped, and shows a
						// placeholder on error.
						com.squareup.picasso.Picasso.get().load(new File(imagePath))
								.resize(256, 256).error(R.drawable.ic_image_placeholder).centerCrop().into(holder.thumbnail);
						
						
						holder.thumbnail.clearColorFilter();
					} else {
						holder.thumbnail.setImageResource(R.drawable.ic_image_placeholder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (VaultUtils.isVideoFile(file.getAbsolutePath())) {
				try {
					String videoPath = file.getAbsolutePath();

					// Glide draws a frame of the video, with the video placeholder while loading
					// and on error.
					com.bumptech.glide.Glide.with(Activity_File_Picker.this).load(new File(videoPath)).centerCrop()
							.placeholder(R.drawable.ic_video_placeholder)
							.error(R.drawable.ic_video_placeholder)
							.into(holder.thumbnail);
					
					holder.thumbnail.clearColorFilter();
				} catch (Exception e) {
					holder.thumbnail.setImageResource(R.drawable.ic_video_placeholder);
					e.printStackTrace();
				}
			} else if (VaultUtils.isAudioFile(file.getAbsolutePath())) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_audio);

			} else if (file.getAbsolutePath().endsWith(".doc") || file.getAbsolutePath().endsWith(".docx")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_doc);

			} else if (file.getAbsolutePath().endsWith(".ppt") || file.getAbsolutePath().endsWith(".pptx")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_ppt);

			} else if (file.getAbsolutePath().endsWith(".xls") || file.getAbsolutePath().endsWith(".xlsx")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_xls);

			} else if (file.getAbsolutePath().endsWith(".pdf")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_pdf);

			} else if (file.getAbsolutePath().endsWith(".txt")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_text);

			} else if (file.getAbsolutePath().endsWith(".apk")) {
				// An apk shows the archive's own app icon when the package manager can parse it.
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
				if (info != null) {
					Drawable icon = info.applicationInfo.loadIcon(pm);
					holder.thumbnail.setImageDrawable(icon);
					
					holder.thumbnail.clearColorFilter();
				} else {
					holder.thumbnail.setImageResource(R.drawable.ic_file_apk);
				}

			} else if (file.getAbsolutePath().endsWith(".zip") || file.getAbsolutePath().endsWith(".zipx") || file.getAbsolutePath().endsWith(".rar") || file.getAbsolutePath().endsWith(".war")) {
				holder.thumbnail.setImageResource(R.drawable.ic_file_zip);
			}
			
			
			// Selection uses File equality, which compares paths; selected rows get a translucent
			// highlight and a visible check mark.
			if (selectedFiles.contains(files.get(pos))) {
				holder.mainLayout.setBackgroundColor(Color.parseColor("#4D0097A7"));
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
				holder.checkBox.setVisibility(View.GONE);
			}
			
			return view;
		}

		/**
		 * Caches the row views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameText, countText;
			ImageView thumbnail, checkBox;
			LinearLayout mainLayout;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		editMenuItem = menu.getItem(0);

		if (files.size() == 0) {
			editMenuItem.setVisible(false);
		} else {
			editMenuItem.setVisible(true);
		}

		if (hasFiles) {
			editMenuItem.setVisible(true);
		} else {
			editMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.action_edit:
				if (!selectionMode) {
					selectionMode = true;

					bottomMenu.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);

					listView.setOnItemLongClickListener(null);

					if (getSupportActionBar() != null) {
						getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
					}
					if (editMenuItem != null) {
						editMenuItem.setVisible(false);
					}

					String text = "Select Files (" + selectedFiles.size() + "/" + files.size() + ")";
					selectionText.setText(text);

					selectAllImage.setImageResource(R.drawable.ic_uncheck);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a full-screen guide to granting access to the removable volume, whose button opens the
	 * system tree picker with persistable read and write grants; the choice returns to
	 * onActivityResult under request code 42.
	 */
	public void showWriteAccessTutorial() {
		final Dialog dialog = new Dialog(this);
		// The width and height of MATCH_PARENT make the tutorial fill the screen.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(params);
		}

		((LinearLayout) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(intent, 42);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		boolean success = false;

		if (resultCode == RESULT_OK && requestCode == 42) {
			Uri treeUri = result.getData();

			if (treeUri != null) {
				// Only the read and write bits can be persisted, so other flags are masked off.
				int flags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(treeUri, flags);

				DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

				// A top-level Android folder marks the pick as the volume root rather than a
				// subfolder.
				if (pickedDir != null && pickedDir.findFile("Android") != null) {
					VaultUtils.setStringPref(this, AppConstants.prefExtUriTree, treeUri.toString());

					success = moveFilesToSdCard();
				}
			}

			if (!success) {
				Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshFileList(false);

		if (bannerAd != null) {
			bannerAd.resume();
		}
	}
}
