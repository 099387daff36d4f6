/*
 * Shows the videos of one folder, read from the MediaStore, as a grid of square thumbnails, and
 * lets the user select some to hide, delete or share. Each onResume runs LoadVideosTask, which
 * builds a new videoPaths list off the UI thread and swaps it in on the UI thread; the adapter
 * reads videoPaths and selectedPaths on every bind. Hiding runs MoveVideosTask and deleting runs
 * DeleteVideosTask; each removes the paths it handled from videoPaths on the UI thread, then
 * leaves selection mode or finishes. On an SD card, a failed hide or delete can open a tutorial
 * that asks for a document-tree grant, and onActivityResult then calls hideSelectedVideos, whose
 * behavior depends on the shared deletePending flag.
 */
package com.dev.mediavault.vault.videos;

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

import androidx.annotation.NonNull;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Handles the hide, delete and share buttons and the grid's long-click itself; the item tap uses
 * an anonymous listener set in onCreate.
 */
public class Activity_Videos_Gallery_Videos extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener{
	
	/**
	 * Opened in onCreate before anything else reads it; holds the theme, the color, the SD-card
	 * hidden folder path and the stored tree URI.
	 */
	SharedPreferences prefs;

	// <Ads>
	private InterstitialAd interstitialAd;
	AdView adView;
	// </Ads>

	String folderPath="", folderName="";
	/**
	 * Folder videos, newest modified first. LoadVideosTask replaces the whole list and the tasks
	 * shrink it as files leave. Adapter positions index into it, and the code changes it only on
	 * the UI thread.
	 */
	ArrayList<String> videoPaths = new ArrayList<String>();
	/**
	 * Paths picked in selection mode, in tap order; hide, delete and share all act on this list.
	 * Select-all and a finished hide replace it with a new list, while onBackPressed clears it.
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();

	int themeIndex;
	/**
	 * Set once in onCreate from the folder path. MoveVideosTask branches on it, and a value other
	 * than 0 or 1 makes every hide in that task fail.
	 */
	int storageMode=0; // 0=InternalStorage; 1=ExternalStorage/SDCard

	// UI Elements
	boolean selectionMode = false;
	// True when a failed delete, not a failed hide, asked for the tree grant.
	boolean deletePending = false;
	GridView gridView;
	LinearLayout topLayout, bottomMenu;
	LinearLayout hideButton, deleteButton, shareButton;
	ImageView selectAllIcon, hideIcon, deleteIcon, shareIcon;
	TextView selectionText;

	/**
	 * Edge length in pixels of each square cell; onCreate overwrites the 100 default before
	 * onResume sets the adapter.
	 */
	int thumbnailSize = 100;
	
	
	VaultDatabase vaultDatabase;
	
	/**
	 * Loads an interstitial asynchronously and shows it as soon as it arrives, so it can appear
	 * over the hide progress dialog that starts right after this call. A failed load only logs and
	 * leaves no ad held.
	 */
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, getString(R.string.adsInterstitialID), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The callback parameter shadows the field, so the outer instance is named to
				// store the ad where showInterstitialAd reads it.
				Activity_Videos_Gallery_Videos.this.interstitialAd = interstitialAd;
				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
				interstitialAd = null;
			}
		});
	}

	/**
	 * Does nothing when no ad is held. The callback set after show clears the field on dismissal,
	 * so each loaded ad is shown once.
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

	/**
	 * Full-screen dialog whose one button opens the system folder picker with request code 42; the
	 * answer comes back in onActivityResult. The callers set deletePending first, so the result
	 * handler knows whether a delete or a hide failed.
	 */
	public void showWriteAccessTutorial(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
		if(dialog.getWindow()!=null)
		{
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
		}
		
		
		LinearLayout button1 = (LinearLayout) dialog.findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Persistable and prefix grants are requested so the chosen tree and everything
				// below it can be kept writable through takePersistableUriPermission.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(intent, 42);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Handles only request 42 with RESULT_OK, so a cancelled picker does nothing and shows no
	 * toast. The tree is stored only if it has a child named Android. Otherwise, or when
	 * hideSelectedVideos returns false, the toast asks for the SD card root again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		Uri treeUri = null;
		boolean taskDone = false;
		if (resultCode == Activity.RESULT_OK && requestCode==42) {
			treeUri = resultData.getData();
			if (treeUri != null) {
				// Only the read and write bits can be persisted, so the other returned flags are
				// masked off before the grant is taken.
				int takeFlags = resultData.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			    DocumentFile sdCardParentDirectory = DocumentFile.fromTreeUri(Activity_Videos_Gallery_Videos.this, treeUri);
			    if(sdCardParentDirectory!=null && sdCardParentDirectory.findFile("Android")!=null){
			    	SharedPreferences.Editor editor = prefs.edit();
		            editor.putString(AppConstants.prefExtUriTree, treeUri.toString());
		            editor.apply();
		            // Runs on the UI thread. Whether it only deletes or also records hidden files
		            // depends on deletePending, which was set before the tutorial opened.
		            taskDone = hideSelectedVideos();
			    }
			}
			if(!taskDone){
				Toast.makeText(this, "Invalid directory choosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Removes, through the granted document tree, each selected original: after a failed delete
	 * each one, after a failed hide each one whose hidden copy is complete (as long as the original),
	 * and then records its hidden path in the database. It writes no copy itself. The return value is
	 * false when any selected video was not removed, or when the folder has no document.
	 */
	private boolean hideSelectedVideos(){
		// Stays false when no document is found for the folder. Inside the loop, any selected path
		// still in videoPaths after its turn sets it back to false.
		boolean isHidden = false;
		try{
			DocumentFile sdCardDocument = VaultUtils.findDocumentFile(folderPath, this);
			if (sdCardDocument != null) {
				isHidden = true;
				for(int i=0; i<selectedPaths.size();i++){
					String filePath = selectedPaths.get(i);
					DocumentFile sdCardFile = sdCardDocument.findFile(VaultUtils.getFileName(filePath));
					String hiddenFileName = VaultUtils.getFileNameWithoutExtension(filePath);
					// The copy is looked for by the name without extension in the SD-card hidden
					// folder, the same path MoveVideosTask writes for SD-card folders.
					String hiddenFilePath = prefs.getString(AppConstants.prefExtStoragePath, "")+"/"+hiddenFileName;
					// Worked case: a 50 MB original with a 30 MB partial copy fails the length
					// test and is kept, while a 50 MB copy lets the document be deleted. A missing
					// copy reads as length 0, so it matches only an empty original.
					if(sdCardFile!=null && (deletePending || new File(hiddenFilePath).length()==new File(filePath).length()) && sdCardFile.delete()){
						VaultUtils.scanMediaFile(Activity_Videos_Gallery_Videos.this, filePath);
						if(!deletePending)
							vaultDatabase.insertHiddenFile(filePath, hiddenFilePath, folderName, AppConstants.videosFolderName);
						videoPaths.remove(filePath);
					}else if(videoPaths.contains(filePath)){
						isHidden = false;
					}
				}
				// In selection mode this clears the selection and leaves the mode; outside it, it
				// closes the screen. It also finishes once videoPaths is empty.
				onBackPressed();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isHidden;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layHide:
			// Without a network, or with the upgrade preference set, hiding starts with no ad.
			// Otherwise the ad load starts first and runs while the hide is in progress.
			if(VaultUtils.isNetworkConnected(this)){
	    		String proAppUpgrade = VaultUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.prefProAppUpgrade, "");
	    		// An empty value means no upgrade was recorded.
	    		if(proAppUpgrade.equals("")){
					loadInterstitialAd();
					startHidingVideos();
				}else{
					startHidingVideos();
				}
			}else{
				startHidingVideos();
			}
			break;
		case R.id.layDelete:
			showDeleteConfirmation();
			break;

		case R.id.layShare:
			shareSelectedVideos();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Deletion starts only from the positive button; the negative button just closes the dialog.
	 */
	private void showDeleteConfirmation(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_Videos_Gallery_Videos.this);
		alertDialogBuilder.setTitle("Delete video");
		alertDialogBuilder
		.setMessage("Are you sure you want to delete selected videos?")
		.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    new DeleteVideosTask().execute();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialogBuilder.show();
	}

	/**
	 * Binds each cell by its position in videoPaths. getItem and getItemId return fixed values, so
	 * the listeners work from the position.
	 */
	private BaseAdapter videoAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return videoPaths.size();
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
			// Recycled views are reused, so every visible state below is set again on each bind,
			// including both selection overlays.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vault_activity_images_hidden_list_items, parent, false);
			}
			// Cells are forced to thumbnailSize on both sides so the grid shows square tiles
			// matching the column width set in onCreate.
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			layoutParams.width = thumbnailSize;
			layoutParams.height = thumbnailSize;
			convertView.setLayoutParams(layoutParams);

			ImageView imageBg = (ImageView) convertView.findViewById(R.id.imageView2);
			ImageView imageCheckBox = (ImageView) convertView.findViewById(R.id.checkBox1);
			ImageView imageViewPlay = (ImageView) convertView.findViewById(R.id.imageViewPlay);
			imageViewPlay.setVisibility(View.VISIBLE);
			// The overlay and the check mark are shown together, and only when this path is in
			// selectedPaths; contains scans that list on every bind.
			imageBg.setVisibility(selectedPaths.contains(videoPaths.get(position)) ? View.VISIBLE : View.GONE);
			imageCheckBox.setVisibility(selectedPaths.contains(videoPaths.get(position)) ? View.VISIBLE : View.GONE);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			try{
				String videoPath = videoPaths.get(position);
				// Glide loads the picture from the video file itself, showing the grey placeholder
				// while loading and the video placeholder on error.
				Glide.with(convertView.getContext()).load(new File(videoPath)).centerCrop().placeholder(R.drawable.ic_placeholder_grey).error(R.drawable.ic_video_placeholder).into(imageView);
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	};
	
	/**
	 * Reads every video in the MediaStore, newest modified first, and keeps those whose parent
	 * directory equals folderPath exactly, so videos in subfolders are left out. It runs on every
	 * resume, so changes made while the screen was hidden show up.
	 */
	private class LoadVideosTask extends AsyncTask<String, String, String> {
		ContentResolver contentResolver;
		ProgressDialog pd;
		ArrayList<String> paths;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the grid cannot be used while the list is being rebuilt.
			pd = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
			pd.setMessage("Please wait..");
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// A fresh list is built on each run, so paths removed on disk do not linger. The grid
			// gets it in onPostExecute, on the UI thread.
			paths = new ArrayList<String>();
			contentResolver = getContentResolver();
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, 
					MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE, 
					MediaStore.Video.Media.DATE_MODIFIED };
			Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, MediaStore.Video.Media.DATE_MODIFIED +" DESC");
			if(cursor != null && cursor.moveToFirst()) {
				do{
					int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					String path = cursor.getString(dataColumn);
					// Worked case: "/storage/emulated/0/DCIM/a.mp4" gives
					// "/storage/emulated/0/DCIM", which is compared with folderPath.
					String folderPathTemp = path.substring(0, path.lastIndexOf("/"));
					if(folderPathTemp.equals(folderPath)){
						paths.add(path);
					}
				}while(cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The first run sets the adapter; later runs only notify it, because it already reads
			// videoPaths through the field.
			videoPaths = paths;
			if(gridView.getAdapter() == null){
				gridView.setAdapter(videoAdapter);
			}else{
			    videoAdapter.notifyDataSetChanged();
			}
			if (pd != null && pd.isShowing()){
				pd.dismiss();
			}
			// A folder with no videos closes the screen.
			if(videoPaths.size()==0){
				finish();
			}
		}
	}
	
	/**
	 * Deletes each selected file on the disk, falling back to the document tree for SD-card
	 * folders. Each deleted path is rescanned and removed from the grid. The returned result is
	 * that of the last selected file.
	 */
	private class DeleteVideosTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog pd;
		int sdCardMode = 0;
		DocumentFile sdCardDocument = null;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Activity_Videos_Gallery_Videos.this);
			pd.setTitle("Deleting videos");
			pd.setMessage("Please wait..");
			pd.setCancelable(false);
			pd.show();
			// Read on the UI thread before the loop runs. 0 means internal storage; any other
			// value takes the SD-card branch with its tree fallback.
			sdCardMode =  VaultUtils.isExternalStoragePath(Activity_Videos_Gallery_Videos.this, folderPath);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean taskComplete = false;
			for(int i=0; i<selectedPaths.size();i++){
				String path = selectedPaths.get(i);
				String fileName = VaultUtils.getFileName(path);
				if(sdCardMode == 0){
					// Internal Storage
					File videoFile = new File(path);
					taskComplete = videoFile.delete();
				}else{
					// External SD card: falls back to the granted document tree
					File videoFile = new File(path);
					taskComplete = videoFile.delete();
					if(!taskComplete){
						// Looked up again for each file the plain delete could not remove. A null
						// document leaves that file in place, and onPostExecute reads the field to
						// decide on the tutorial.
						sdCardDocument = VaultUtils.findDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);
						DocumentFile sdCardFile = sdCardDocument == null ? null : sdCardDocument.findFile(fileName);
						if(sdCardFile!=null){
							taskComplete = sdCardFile.delete();
						}else{
							taskComplete = false;
						}
					}
				}
				if(taskComplete){
					VaultUtils.scanMediaFile(Activity_Videos_Gallery_Videos.this, path);
					// Posted to the UI thread so the list behind the adapter is not changed from
					// the background thread.
					runOnUiThread(() -> videoPaths.remove(path));
				}
			}
			return taskComplete;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null && pd.isShowing()){
				pd.dismiss();
			}
			// On success the selection is cleared; with videos left, onBackPressed then leaves
			// selection mode.
			if(result){
				selectedPaths.clear();
				videoAdapter.notifyDataSetChanged();
				if(videoPaths.size()==0){
					finish();
				}else{
					onBackPressed();
				}
			}else{
			    // The grant tutorial appears only when no document was reached and no tree URI is
			    // stored. deletePending tells onActivityResult to delete without recording hidden
			    // files.
			    if(sdCardDocument == null && VaultUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.prefExtUriTree, "").equals("")){
			    	deletePending = true;
			    	showWriteAccessTutorial();
			    }
				Toast.makeText(Activity_Videos_Gallery_Videos.this, "Unable to delete", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Hides each selected video by moving it into the vault and recording the original and hidden
	 * paths in vaultDatabase, with a dialog showing bytes moved and file count. Internal storage
	 * renames into the vault directory. The SD card renames into the stored hidden folder, then
	 * falls back to copy and delete, and last to deleting the original through the granted tree.
	 */
	private class MoveVideosTask extends AsyncTask<String, String, Boolean> {
		Dialog dialog;
		DonutProgress donutProgress;
		TextView titleText, subText, countText;
		/**
		 * copiedBytes over totalBytes gives the percentage; lastUpdateTime throttles updates
		 * during chunked copies.
		 */
		long totalBytes = 0, copiedBytes = 0, lastUpdateTime=0;
		DocumentFile sdCardDocument = null;

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(Activity_Videos_Gallery_Videos.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_progress_dialog_custom);
			dialog.setCancelable(false);

			donutProgress = (DonutProgress) dialog.findViewById(R.id.donut_progress);
			titleText = (TextView) dialog.findViewById(R.id.textViewTitle);
			subText = (TextView) dialog.findViewById(R.id.textViewSubText);
			countText = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);
			
			totalBytes = 0;
			// The total is summed before the loop, so the percentage covers the whole selection
			// rather than each file.
			for(int i=0; i<selectedPaths.size();i++){
				File selectedFile = new File(selectedPaths.get(i));
				totalBytes += selectedFile.length();
			}

			donutProgress.setMax(100);
			subText.setText("0 KB".concat("/").concat(VaultUtils.formatByteSize(totalBytes)));
			countText.setText("1".concat("/").concat(String.valueOf(selectedPaths.size())));
			donutProgress.setProgress(0);
			dialog.show();
			
			String extTreeUri = VaultUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.prefExtUriTree, "");
			
			// The document is looked up only for SD-card folders with a stored grant. Otherwise it
			// stays null and the tree fallback below is skipped.
			if (storageMode == 1 && !extTreeUri.equals("")) {
				// SD card folder reached through the granted document tree
				sdCardDocument = VaultUtils.findDocumentFile(folderPath, Activity_Videos_Gallery_Videos.this);
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean taskComplete = false;
			for(int i=0; i<selectedPaths.size();i++){
				String path = selectedPaths.get(i);
				String fileName = VaultUtils.getFileNameWithoutExtension(path);
				String hiddenFilePath = "";
				if(storageMode == 0){
					// Internal Storage
					File sourceFile = new File(path);
					// On internal storage a rename moves no bytes, so each whole file is counted
					// at once.
					copiedBytes += sourceFile.length();
					publishProgress(String.valueOf((i+1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
					
					// A name already in the vault gets a number, e.g. a second "Clip" is stored as
					// "Clip_1", so the rename does not overwrite the first.
					hiddenFilePath = VaultUtils.freeVaultPath(Environment.getExternalStorageDirectory()+"/"+AppConstants.vaultDirName+"/"+AppConstants.vaultMarkerName+"/"+AppConstants.vaultMarkerSuffix, fileName, "");
					File videoFile = new File(path);
					// renameTo reports failure by returning false, which leaves the file in place,
					// unrecorded and still listed.
					taskComplete = videoFile.renameTo(new File(hiddenFilePath));
				}else if(storageMode == 1){
					// External SD card
					hiddenFilePath = prefs.getString(AppConstants.prefExtStoragePath, "")+"/"+fileName;

					// Hide provided video file
					File file = new File(path);
					// A plain rename is tried first; it fails when the two paths are on different
					// filesystems, which leads to the copy below.
					taskComplete = file.renameTo(new File(hiddenFilePath));
					if(taskComplete){
						copiedBytes += new File(hiddenFilePath).length();
						publishProgress(String.valueOf((i+1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
					}else{
						// Move underlying file to newly created file under SDCard
						try (InputStream is = new FileInputStream(path);
								OutputStream os = new FileOutputStream(hiddenFilePath)) {
							// Copies in 8 KB chunks; a 20 MB video takes 2,560 reads.
							byte[] buffer = new byte[8192];
							int length;
							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
								
								// Calculate Progress
								copiedBytes += length;
								long currentTime =  System.currentTimeMillis();
								// Progress is published only after more than
								// 500 ms since the last update,
								// so the UI thread is not flooded once per chunk.
								if((currentTime-lastUpdateTime)>500){
									lastUpdateTime = currentTime;
									publishProgress(String.valueOf((i+1)), String.valueOf(totalBytes), String.valueOf(copiedBytes));
								}
							}
							is.close();
							os.close();
							// The source is deleted only after the whole copy ran without an
							// exception. If that delete fails, the copy stays and the tree
							// fallback below is tried.
							taskComplete = new File(path).delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(!taskComplete){
						// A failed or partial copy fails the equal-length test, so the original is
						// not removed.
						if(sdCardDocument!=null && new File(hiddenFilePath).length()==new File(path).length()){
							// Last resort when the source could not be removed: delete it through
							// the granted tree, but only once the copy is complete.
							DocumentFile sdCardFile = sdCardDocument.findFile(VaultUtils.getFileName(path));
							if(sdCardFile!=null){
								taskComplete = sdCardFile.delete();
							}
						}	
					}
				}else{
					hiddenFilePath = "";
					taskComplete = false;
				}
				
				// Only moved files are rescanned, recorded with this folder's name and dropped
				// from the grid.
				if(taskComplete){
					// Make changes to database
					VaultUtils.scanMediaFile(Activity_Videos_Gallery_Videos.this, path);
					vaultDatabase.insertHiddenFile(path, hiddenFilePath, folderName, AppConstants.videosFolderName);
					runOnUiThread(() -> videoPaths.remove(path));
				}
			}
			// As with deletion, the returned result comes from the last file processed.
			return taskComplete;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			try{
				String fileNumber = progress[0];
				String totalSize = VaultUtils.formatByteSize(Long.parseLong(progress[1]));
				String copiedSize = VaultUtils.formatByteSize(Long.parseLong(progress[2]));
				// Worked case: 25 MB copied of 100 MB gives 25. A total of 0 bytes divides by
				// zero, and the catch just skips that update.
				long percent = (Long.parseLong(progress[2])*100)/Long.parseLong(progress[1]);
				donutProgress.setProgress((int) percent);
				subText.setText(copiedSize.concat("/").concat(totalSize));
				countText.setText(fileNumber.concat("/").concat(String.valueOf(selectedPaths.size())));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A failed SD-card hide opens the grant tutorial with deletePending cleared, so
			// onActivityResult records each original it deletes as hidden. The selection is kept
			// for that retry.
			if(storageMode == 1 && !result){
				deletePending = false;
				showWriteAccessTutorial();
			}else{
			    selectedPaths = new ArrayList<String>();
			    videoAdapter.notifyDataSetChanged();
				if(videoPaths.size() == 0){
					finish();
				}else{
					onBackPressed();
				}
			}
			
			// Dismissed on both branches, after the tutorial or the screen change has started.
			if (dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Passes the current selection unchanged; an empty selection is not checked here.
	 */
	private void shareSelectedVideos(){
		VaultUtils.shareVideoPaths(Activity_Videos_Gallery_Videos.this, selectedPaths);
	}

	/**
	 * An empty selection only shows a toast, so the move task never starts with nothing to move.
	 */
	private void startHidingVideos() {
		if(selectedPaths.size()==0){
		    Toast.makeText(this, "No videos selected", Toast.LENGTH_SHORT).show();
		}else{
			new MoveVideosTask().execute();
		}
	}

	private boolean isTablet(Context context) {
		// Large or xlarge screens get five columns.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	/**
	 * The theme is set before setContentView so it applies to the inflated views, which is why
	 * prefs are read first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
		themeIndex = prefs.getInt(AppConstants.prefSelectedAppNumber, 0);
		applyTheme();
		setContentView(R.layout.vault_activity_images_gallery_images);
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			folderName = extras.getString("FOLDER_NAME");
			folderPath = extras.getString("FOLDER_PATH");
			// A missing path becomes empty rather than null, so contains here and the parent
			// comparison in LoadVideosTask get a string.
			if(folderPath == null){
				folderPath = "";
			}
			if(folderPath.contains("/")){
				// The title is the last segment of the path.
				setTitle(folderPath.substring(folderPath.lastIndexOf("/")+1));
			}
		}

		vaultDatabase = new VaultDatabase(this);
		// Fixed for the screen's lifetime and used by MoveVideosTask; DeleteVideosTask reads the
		// mode again itself.
		storageMode = VaultUtils.isExternalStoragePath(Activity_Videos_Gallery_Videos.this, folderPath);
		
		// Initialize UI elements
		gridView = (GridView) findViewById(R.id.gridView1);
		int numColumn = isTablet(this)?5:3;
		// Worked case: a 1080 px screen, 3 columns and a 3 px dp give (1080 - 3*4)/3 = 356 px per
		// square cell, leaving one dp for each of the four gaps.
		thumbnailSize = (ApplicationOwnGallery.displaySize.x-(ApplicationOwnGallery.dpToPx(1))*(numColumn+1))/numColumn;
		gridView.setColumnWidth(thumbnailSize);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// In selection mode a tap toggles this path; otherwise it opens the single-video
				// screen with the position and the folder.
				if(selectionMode){
					if(selectedPaths.contains(videoPaths.get(position))){
						selectedPaths.remove(videoPaths.get(position));
					}else{
						selectedPaths.add(videoPaths.get(position));
					}
					selectionText.setText("Select Images ("+selectedPaths.size()+"/"+videoPaths.size()+")");
					// The select-all icon is checked by comparing the two list sizes.
					selectAllIcon.setImageResource(selectedPaths.size() == videoPaths.size()? R.drawable.ic_check : R.drawable.ic_uncheck);	
					videoAdapter.notifyDataSetChanged();
				}else{
					Intent i = new Intent(Activity_Videos_Gallery_Videos.this, Activity_Videos_Gallery_Videos_Single.class);
					i.putExtra("POSITION", position);
					i.putExtra("FOLDER_NAME", folderName);
					i.putExtra("FOLDER_PATH", folderPath);
					startActivity(i);
				}
			}
		});
		gridView.setOnItemLongClickListener(this);
		
		topLayout = (LinearLayout) findViewById(R.id.layTop);
		topLayout.setVisibility(View.GONE);
		
		bottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
		int selectedAppColor = prefs.getInt(AppConstants.prefSelectedAppColor, ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenu.setBackgroundColor(selectedAppColor);
		bottomMenu.setVisibility(View.GONE);
		hideButton = (LinearLayout) findViewById(R.id.layHide);
		hideButton.setOnClickListener(this);
		deleteButton = (LinearLayout) findViewById(R.id.layDelete);
		deleteButton.setOnClickListener(this);
		shareButton = (LinearLayout) findViewById(R.id.layShare);
		shareButton.setOnClickListener(this);
		
		selectionText = (TextView) findViewById(R.id.textViewSelectImages);
		
		selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
		selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		hideIcon = (ImageView) findViewById(R.id.imageViewHide);
		deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
		shareIcon = (ImageView) findViewById(R.id.imageViewShare);
		hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		selectAllIcon.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Toggles between none and all; a partial selection becomes all.
				if(selectedPaths.size() == videoPaths.size()){
					selectedPaths = new ArrayList<String>();
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);
				}else{
				    selectedPaths = new ArrayList<String>(videoPaths);
				    selectAllIcon.setImageResource(R.drawable.ic_check);
				}
				selectionText.setText("Select Videos ("+selectedPaths.size()+"/"+videoPaths.size()+")");
				videoAdapter.notifyDataSetChanged();
			}
		});

		// <Ads>
		if(VaultUtils.isNetworkConnected(this)){
			String proAppUpgrade = VaultUtils.getStringPref(Activity_Videos_Gallery_Videos.this, AppConstants.prefProAppUpgrade, "");
			if(proAppUpgrade.equals("")){
				loadBannerAd();
			}
		}
		// </Ads>
	}

	/**
	 * Indexes 0 to 24 each pick one style; any other index sets no theme here.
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
	 * adView is assigned only here, so the lifecycle methods below skip the banner when none was
	 * requested. The listener shows the view once an ad loads.
	 */
	private void loadBannerAd() {
		adView = findViewById(R.id.adView);
		final AdRequest adRequest = new AdRequest.Builder().build();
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
	 * Kept so selection mode can hide the edit action and onBackPressed can show it again; null
	 * until the menu is created.
	 */
	MenuItem editMenuItem;
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		editMenuItem = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
			
		case R.id.action_edit:
			// Enters selection mode with nothing added. Long-click is turned off until
			// onBackPressed restores it.
			if(!selectionMode){
				selectionMode = true;
				bottomMenu.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				gridView.setOnItemLongClickListener(null);
				if (getSupportActionBar() != null){
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				}
				if(editMenuItem!=null){
					editMenuItem.setVisible(false);
				}
				selectionText.setText("Select Videos ("+selectedPaths.size()+"/"+videoPaths.size()+")");
				selectAllIcon.setImageResource(R.drawable.ic_uncheck);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Outside selection mode, selects the pressed video and enters selection mode, turning
	 * long-click off so only taps change the selection.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(selectionMode){
			selectionMode = false;
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		}else{
		    selectedPaths.add(videoPaths.get(position));
		    videoAdapter.notifyDataSetChanged();
		    selectionMode = true;
			bottomMenu.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);
			if (getSupportActionBar() != null){
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}
			if(editMenuItem!=null){
				editMenuItem.setVisible(false);
			}
			selectionText.setText("Select Videos ("+selectedPaths.size()+"/"+videoPaths.size()+")");
		}
		// Consumed, so the release does not also click the item and deselect it again.
		return true;
	}

	/**
	 * The first back press leaves selection mode and restores the long-click listener, the back
	 * arrow and the edit action; a second one finishes. An empty list finishes in either case,
	 * which is how the tasks close the screen after the last video leaves.
	 */
	@Override
	public void onBackPressed() {
		if(selectionMode){
			selectedPaths.clear();
			videoAdapter.notifyDataSetChanged();
			selectionMode = false;
			bottomMenu.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			gridView.setOnItemLongClickListener(this);
			if (getSupportActionBar() != null){
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}
			if(editMenuItem!=null){
				editMenuItem.setVisible(true);
			}
		}else{
			finish();
		}
		if(videoPaths.size()==0){
			finish();
		}
	}

	// <Ads>
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including the first one after onCreate, which is when the
		// adapter is first set.
		new LoadVideosTask().execute();
		if (adView != null) {
			adView.resume();
		}
	}
	@Override
	public void onPause() {
		// The banner is paused before the activity pauses, and destroyed before it is destroyed.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	// </Ads>
}
