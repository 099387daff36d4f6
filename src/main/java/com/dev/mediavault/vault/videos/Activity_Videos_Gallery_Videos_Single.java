/*
 * Shows the videos of one folder in a swipeable pager and lets the user share, delete or move the
 * visible video into the vault. onCreate reads the folder and start position from the intent
 * extras and runs LoadVideosTask, which fills videoPaths from the media store. The pager adapter,
 * DeleteVideoTask and MoveVideoTask all index into that shared list by the pager's current item.
 * When a delete or a removable-storage move fails, showWriteAccessDialog asks for a document tree,
 * and onActivityResult stores it and retries through deleteWithDocumentPermission, with
 * deletePending telling which action asked. Each removal is followed by notifyDataSetChanged, and
 * an emptied list leaves the screen.
 */
package com.dev.mediavault.vault.videos;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;

import app.adapters.FileViewPagerAdapter;

import androidx.documentfile.provider.DocumentFile;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_Videos_Gallery_Videos_Single extends BaseActivity implements View.OnClickListener {
	FileViewPagerAdapter adapter;
	File currentFile;
	VaultDatabase dbHelper;
	String folderName = "";
	String folderPath = "";
	DisplayImageOptions displayOptions;
	SharedPreferences prefs;
	/**
	 * Public and static, so reachable without an instance; onCreate sets both bars and onDestroy
	 * resets them to null.
	 */
	public static RelativeLayout menuLayout= null;
	public static RelativeLayout menuLayoutTop = null;
	/**
	 * Absolute paths of the folder's videos, newest first. LoadVideosTask replaces the whole list,
	 * delete and move remove entries from it, and the adapter is built on this same list.
	 */
	ArrayList<String> videoPaths = new ArrayList<>();
	ViewPager viewPager;
	/**
	 * Starts as the POSITION extra and follows the pager while scrolling; share reads it, while
	 * delete and move read viewPager.getCurrentItem().
	 */
	int currentPosition = 0;
	/**
	 * Both start false in onCreate and are set by showDeleteDialog and moveCurrentVideo when the
	 * network is up and no upgrade preference is stored.
	 */
	private boolean moveAccessGranted = false, deleteAccessGranted = false;
	// True when a failed delete, not a failed move, asked for the tree grant.
	private boolean deletePending = false;

	private TextView titleText;

	private ImageLoader imageLoader= ImageLoader.getInstance();

	/**
	 * Deletes the video at the pager position captured in onPreExecute; the deletion runs off the
	 * UI thread and the list update runs back on it.
	 */
	private class DeleteVideoTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;
		int position = 0;

		@Override
		protected Boolean doInBackground(String... strings) {
			String videoPath = videoPaths.get(position);
			String vaultFileName = VaultUtils.getFileName(videoPath);
			boolean success = false;
			File fileToDelete;
			// The parent folder decides the route: a result of 0 deletes through File, any other
			// result looks the folder up as a document and falls back to File only when no folder
			// document is found. For ".../Movies/a.mp4" the folder is ".../Movies".
			if (VaultUtils.isExternalStoragePath(Activity_Videos_Gallery_Videos_Single.this, videoPath.substring(0, videoPath.lastIndexOf("/"))) == 0) {
				fileToDelete = new File(videoPath);
				success = fileToDelete.delete();
			} else {
				DocumentFile documentFile = VaultUtils.findDocumentFile(videoPath.substring(0, videoPath.lastIndexOf("/")), Activity_Videos_Gallery_Videos_Single.this);
				if (documentFile != null) {
					// A folder document without a child of that name leaves success false, which
					// leads to the write-access dialog.
					DocumentFile fileToBeDeleted = documentFile.findFile(vaultFileName);
					if(fileToBeDeleted != null)
						success = fileToBeDeleted.delete();
				}else{
					fileToDelete = new File(videoPath);
					success = fileToDelete.delete();
				}

			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (success) {
				// The path is read before remove(position), since removing first would shift the
				// next video into that index.
				VaultUtils.scanMediaFile(Activity_Videos_Gallery_Videos_Single.this, videoPaths.get(position));
				videoPaths.remove(position);
				adapter.notifyDataSetChanged();
				// Deleting the last video closes the screen.
				if (videoPaths.size() == 0) {
					onBackPressed();
				}
			} else {
				// Marks the grant as a delete request, so deleteWithDocumentPermission later
				// deletes without the vault-length check and writes no database entry.
				deletePending = true;
				showWriteAccessDialog();
				Toast.makeText(Activity_Videos_Gallery_Videos_Single.this, "Unable to delete video", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos_Single.this);
			progressDialog.setTitle("Deleting Video");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Captured on the UI thread before doInBackground reads it.
			position = viewPager.getCurrentItem();
		}
	}

	/**
	 * Queries every video in the media store, newest first, and keeps only those whose parent
	 * folder string equals folderPath exactly.
	 */
	private class LoadVideosTask extends AsyncTask<String, String, String> {
		ContentResolver contentResolver;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Videos_Gallery_Videos_Single.this);
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			// A new list is assigned rather than cleared, so the adapter built in onPostExecute
			// receives this one.
			videoPaths = new ArrayList<>();
			contentResolver = getContentResolver();
			Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "_data", "mime_type", "_size", "date_modified"}, null, null, "date_modified DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String videoPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					// For ".../DCIM/Camera/a.mp4" this gives ".../DCIM/Camera"; a file in
					// ".../Camera/Sub" does not match, and a folderPath with a trailing slash
					// matches nothing.
					String folderFromPath = videoPath.substring(0, videoPath.lastIndexOf("/"));
					if (folderFromPath.equals(folderPath)) {
						videoPaths.add(videoPath);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The adapter is created only here, so until loading ends it is null.
			adapter = new FileViewPagerAdapter(Activity_Videos_Gallery_Videos_Single.this, videoPaths);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(currentPosition);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (videoPaths.size() == 0) {
				finish();
			}
			// The title is set only when the start position is inside the list; with 3 videos and
			// position 5 it stays unchanged.
			if (videoPaths.size() > currentPosition) {
				titleText.setText(videoPaths.get(currentPosition).substring(videoPaths.get(currentPosition).lastIndexOf("/") + 1));
			}
		}
	}

	/**
	 * Moves the pager's current video into the vault. Internal storage uses a rename; removable
	 * storage tries a rename, then copy-and-delete, then deletion through the stored document
	 * tree. Success records the mapping in the database.
	 */
	private class MoveVideoTask extends AsyncTask<String, String, Boolean> {
		Dialog progressDialog;
		DonutProgress donutProgress;
		TextView titleText;
		TextView subText;
		TextView numberOfFilesText;
		int position;
		int storageType;
		long totalSize = 0, bytesCopied = 0, lastProgressTime = 0;
		DocumentFile sourceDocument = null;

		@Override
		protected Boolean doInBackground(String... strings) {
			String originalPath = videoPaths.get(this.position);
			File sourceFile = new File(originalPath);
			boolean success = false;
			// File.length gives 0 for a missing file, which later makes every percentage
			// computation fail.
			totalSize = sourceFile.length();
			String vaultFileName = VaultUtils.getFileNameWithoutExtension(originalPath);
			String sourceFolder = originalPath.substring(0, originalPath.lastIndexOf("/"));
			storageType = VaultUtils.isExternalStoragePath(Activity_Videos_Gallery_Videos_Single.this, sourceFolder);
			String documentStoragePermissionUriTree = VaultUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.prefExtUriTree, "");
			String vaultPath = "";
			// The document lookup happens only for storage type 1 with a stored tree, so
			// sourceDocument stays null otherwise.
			if (storageType == 1 && !documentStoragePermissionUriTree.equals("")) {
				sourceDocument = VaultUtils.findDocumentFile(originalPath.substring(0, originalPath.lastIndexOf("/")), Activity_Videos_Gallery_Videos_Single.this);
			}
			if (storageType == 0) {
				// The whole length is counted before the rename, so progress jumps straight to
				// 100%.
				bytesCopied += new File(originalPath).length();
				publishProgress("1", String.valueOf(totalSize), String.valueOf(bytesCopied));
				vaultPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.vaultDirName + "/" + AppConstants.vaultMarkerName + "/" + AppConstants.vaultMarkerSuffix;

				// The vault name has no extension, e.g. ".../Camera/Clip.mp4" is stored as
				// ".../Clip". A name already in the vault gets a number, ".../Clip_1", so the rename
				// does not overwrite it.
				vaultPath = VaultUtils.freeVaultPath(vaultPath, vaultFileName, "");
				success = new File(originalPath).renameTo(new File(vaultPath));

			} else if (storageType == 1) {
				// Removable storage uses prefExtStoragePath plus the name without extension;
				// unlike the internal branch, no numbered suffix is added.
				vaultPath = prefs.getString(AppConstants.prefExtStoragePath, "") + "/" + vaultFileName;
				success = new File(originalPath).renameTo(new File(vaultPath));
				if (success) {
					bytesCopied += new File(vaultPath).length();

					publishProgress("1", String.valueOf(totalSize), String.valueOf(bytesCopied));
				} else {
					// Rename failed: copy the bytes over, then delete the source
					try (InputStream is = new FileInputStream(originalPath);
							OutputStream os = new FileOutputStream(vaultPath)) {
						// Copies in 1 KB chunks, adding each chunk to bytesCopied for the progress
						// display.
						byte[] buffer = new byte[1024];
						int length;
						while ((length = is.read(buffer)) > 0) {
							os.write(buffer, 0, length);
							bytesCopied += length;
							long now = System.currentTimeMillis();
							// Progress is published at most once per 500 ms.
							// lastProgressTime starts at 0, so the first chunk
							// always reports.
							if (now - lastProgressTime > 500) {
								lastProgressTime = now;
								publishProgress("1", String.valueOf(totalSize), String.valueOf(bytesCopied));
							}
						}
						is.close();
						os.close();
						// Success here needs both the full copy and the source deletion; a copy
						// whose source cannot be deleted leaves success false and reaches the tree
						// step below.
						success = new File(originalPath).delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// As a last resort on removable storage, the source is deleted through the stored
				// document tree, but only once the vault copy is complete. sourceDocument is only
				// looked up when prefExtUriTree is set, so without a granted tree this step is skipped.
				if (!success && sourceDocument != null && new File(vaultPath).length() == totalSize) {
					DocumentFile sourceVideoFile = sourceDocument.findFile(VaultUtils.getFileName(originalPath));
					if (sourceVideoFile != null) {
						success = sourceVideoFile.delete();
					}
				}
			}
			// On any successful route the old path is rescanned and the original-to-vault mapping
			// is stored under folderName and the videos category.
			if(success){
				VaultUtils.scanMediaFile(Activity_Videos_Gallery_Videos_Single.this, originalPath);
				dbHelper.insertHiddenFile(originalPath, vaultPath, folderName, AppConstants.videosFolderName);
				// This is the remove(Object) overload, so it drops the first entry equal to the
				// path rather than an index. It runs on the UI thread, where the pager reads the list.
				runOnUiThread(() -> videoPaths.remove(originalPath));
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only a failed removable-storage move asks for write access. Any other outcome,
			// including a storage type other than 0 or 1, calls adapter.notifyDataSetChanged().
			if (storageType == 1 && !success) {
				deletePending = false;
				showWriteAccessDialog();
			} else {
				adapter.notifyDataSetChanged();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (videoPaths.size() == 0) {
				onBackPressed();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			try {
				String totalFileSize = VaultUtils.formatByteSize(Long.parseLong(progress[1]));
				String currentFileSize = VaultUtils.formatByteSize(Long.parseLong(progress[2]));
				// For example, 512000 of 2048000 bytes gives 25. A totalSize of 0 throws
				// ArithmeticException here, which the catch swallows, so the dialog is not
				// updated.
				long percent = (Long.parseLong(progress[2]) * 100) / Long.parseLong(progress[1]);
				donutProgress.setProgress((int) percent);
				subText.setText(currentFileSize.concat("/").concat(totalFileSize));
				// Only one video is moved at a time, so the count always reads 1/1.
				numberOfFilesText.setText("1/" + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(Activity_Videos_Gallery_Videos_Single.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
			titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			numberOfFilesText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
			donutProgress.setMax(100);
			// totalSize is still 0 at this point, so the size shown is the formatted value of 0.
			subText.setText("0 KB" + "/" + VaultUtils.formatByteSize(totalSize));
			numberOfFilesText.setText("1/" + 1);
			donutProgress.setProgress(0);

			progressDialog.show();
			// Captured on the UI thread before doInBackground reads it.
			position = viewPager.getCurrentItem();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean successDelete = false;
		// 42 is the request code sent from showWriteAccessDialog.
		if (resultCode == RESULT_OK && requestCode == 42) {
			Uri treeUri = data.getData();
			if (treeUri != null) {
				// Keeps only the read and write bits from the result, the part
				// takePersistableUriPermission accepts.
				int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
				DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);


				// A tree is accepted only if it has a child named "Android"; otherwise nothing is
				// stored and the toast below is shown.
				if (pickedDir != null && pickedDir.findFile("Android") != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(AppConstants.prefExtUriTree, treeUri.toString());
					editor.apply();

					successDelete = deleteWithDocumentPermission();
				}
			}
			// The toast also appears when the tree was accepted but the deletion returned false.
			if (!successDelete) {

				Toast.makeText(this, "Invalid directory chosen, please select Root directory of your SD Card", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs after a tree grant, which either the delete or the move failure can lead to. After a
	 * failed delete the video is deleted through the tree. After a failed move only a video whose
	 * vault copy is complete (as long as the original) is deleted; it then gets the same database
	 * entry a move writes, with the vault path built from prefExtStoragePath and the name without its
	 * extension. Otherwise nothing is deleted and false is returned.
	 */
	private boolean deleteWithDocumentPermission() {
		boolean successDelete = false;

		try {
			// Uses the pager's current item at the time the grant returns.
			String sourcePath = videoPaths.get(viewPager.getCurrentItem());

			DocumentFile folderDocument = VaultUtils.findDocumentFile(sourcePath.substring(0, sourcePath.lastIndexOf("/")), this);

			if (folderDocument != null) {
				DocumentFile fileToBeDeleted = folderDocument.findFile(VaultUtils.getFileName(sourcePath));
				String vaultFileName = VaultUtils.getFileNameWithoutExtension(sourcePath);
				String vaultPath = prefs.getString(AppConstants.prefExtStoragePath, "") + "/" + vaultFileName;
				if (fileToBeDeleted != null && (deletePending || new File(vaultPath).length() == new File(sourcePath).length())) {
					successDelete = fileToBeDeleted.delete();

					if (successDelete) {
						VaultUtils.scanMediaFile(this, sourcePath);
						if (!deletePending)
							dbHelper.insertHiddenFile(sourcePath, vaultPath, folderName, AppConstants.videosFolderName);
						videoPaths.remove(sourcePath);
						adapter.notifyDataSetChanged();
					}

				}
				// Checked even when nothing was deleted, so an already empty list also leaves the
				// screen.
				if(videoPaths.size() == 0){
					onBackPressed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return successDelete;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.linearLayout2:
                shareCurrentVideo();
                break;
            case R.id.linearLayout1:
                moveCurrentVideo();
                break;
            case R.id.linearLayout3:
                showDeleteDialog();
                break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nophotos).showImageForEmptyUri(R.drawable.nophotos).showImageOnFail(R.drawable.nophotos).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		// Initialises the shared image loader with the default configuration each time the screen
		// is created.
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(Activity_Videos_Gallery_Videos_Single.this));
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// getInt returns 0 when POSITION is absent, so the pager then opens on the first
			// video.
			currentPosition = extras.getInt("POSITION");
			folderName = extras.getString("FOLDER_NAME");
			folderPath = extras.getString("FOLDER_PATH");
		}

		dbHelper = new VaultDatabase(Activity_Videos_Gallery_Videos_Single.this);
		prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
		Activity_Videos_Gallery_Videos_Single.menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		Activity_Videos_Gallery_Videos_Single.menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ImageView share = (ImageView) findViewById(R.id.imageView2);
		ImageView move = (ImageView) findViewById(R.id.ImageView01);
		ImageView back = (ImageView) findViewById(R.id.imageView1);
		share.setColorFilter(Color.parseColor("#FFFFFF"));
		move.setColorFilter(Color.parseColor("#FFFFFF"));
		back.setOnClickListener(new BackButtonListener());
		titleText = (TextView) findViewById(R.id.textView2);

		// Loading starts before the page listener and buttons are set up; the pager receives its
		// adapter only when loading ends.
		new LoadVideosTask().execute();
		moveAccessGranted = false;
		deleteAccessGranted = false;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// Called repeatedly during drags with the left-most visible page, so currentFile,
				// currentPosition and the title follow the scroll; share therefore acts on the
				// page in view.
				currentFile = new File(videoPaths.get(position));
				currentPosition = position;
				titleText.setText(videoPaths.get(currentPosition)
						.substring(videoPaths.get(currentPosition)
								.lastIndexOf("/") + 1));
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		LinearLayout buttonShare = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout buttonMove = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout buttonDel = (LinearLayout) findViewById(R.id.linearLayout3);


		buttonShare.setOnClickListener(this);
		buttonMove.setOnClickListener(this);
		buttonDel.setOnClickListener(this);
	}

	/**
	 * Sends the back-arrow click to onBackPressed.
	 */
	class BackButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// Clears the static bars so they no longer point at this screen's views.
		menuLayoutTop = null;
		menuLayout = null;
		super.onDestroy();
	}

	public void showDeleteDialog() {
		new AlertDialog.Builder(this).setTitle("Delete video").setMessage("Are you sure you want to delete this video?").setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set only when the network is up, no upgrade preference is stored and
				// it was not set before; the delete runs in every case.
				if (VaultUtils.isNetworkConnected(Activity_Videos_Gallery_Videos_Single.this) && VaultUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.prefProAppUpgrade, "").equals("") && !deleteAccessGranted) {
					deleteAccessGranted = true;
				}
				new DeleteVideoTask().execute();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	public void moveCurrentVideo() {
		// Same condition as the delete dialog; the move starts regardless of its result.
		if (VaultUtils.isNetworkConnected(Activity_Videos_Gallery_Videos_Single.this) && VaultUtils.getStringPref(Activity_Videos_Gallery_Videos_Single.this, AppConstants.prefProAppUpgrade, "").equals("") && !moveAccessGranted) {
			moveAccessGranted = true;
		}
		new MoveVideoTask().execute();
	}

	public void shareCurrentVideo() {
		ArrayList<String> singlePath = new ArrayList<>();
		// Reads currentPosition, which the page listener keeps in step with the visible page.
		singlePath.add(videoPaths.get(currentPosition));
		VaultUtils.shareVideoPaths(Activity_Videos_Gallery_Videos_Single.this, singlePath);
	}

	/**
	 * Shows a full-screen tutorial whose button opens the system tree picker; its result arrives
	 * in onActivityResult with request code 42.
	 */
	public void showWriteAccessDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);

		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			// The tutorial fills the screen.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
		}
		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.button1);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for read, write, persistable and prefix grants so the chosen tree can be
				// kept and used for files below it.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
						Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(intent, 42);
				dialog.dismiss();
			}
		});
		dialog.show();


	}
}
