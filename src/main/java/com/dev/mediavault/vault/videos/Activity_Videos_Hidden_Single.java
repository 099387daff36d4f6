/*
 * Shows the hidden videos of one vault folder in a swipeable pager and lets the user restore,
 * share or delete the video on screen. onResume reloads the folder's rows from VaultDatabase into
 * two parallel lists, rebuilds the pager adapter over the vault paths and jumps to the remembered
 * position. Restore and delete run as AsyncTasks that capture the pager's current index in
 * onPreExecute and work on the file off the UI thread. On success they call deleteHiddenFile with
 * the vault path, then remove that index from both lists and leave the screen once none remain.
 * The position field is shared by the scroll listener, sharing and onResume.
 */
package com.dev.mediavault.vault.videos;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import app.adapters.FileViewPagerAdapter;
import app.model.ImageItem;

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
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

public class Activity_Videos_Hidden_Single extends BaseActivity implements View.OnClickListener {


	DisplayImageOptions displayOptions;

	/**
	 * videoItems and fileNames are parallel: entry i of each comes from the same cursor row, so
	 * every removal must hit the same index in both.
	 */
	ArrayList<ImageItem> videoItems = new ArrayList<ImageItem>();
	ArrayList<String> fileNames = new ArrayList<String>();

    VaultDatabase database;

    

	/**
	 * Static, so these references outlive the instance; onDestroy nulls them so a destroyed
	 * activity's views are not held.
	 */
	public static RelativeLayout menuLayoutTop;
	public static RelativeLayout menuLayout;

	ViewPager viewPager;
	FileViewPagerAdapter adapter;

	TextView titleText;
	File currentFile;

	/**
	 * Starts from the POSITION extra and is then overwritten by the scroll listener; share and
	 * onResume read it instead of asking the pager.
	 */
	int position = 0;
	
	private boolean hasShownDeleteWarning=false;
	private boolean hasShownRestoreWarning=false;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	 

	/**
	 * Both lists are replaced rather than cleared, so repeated calls from onResume never duplicate
	 * entries; with a null cursor they stay empty.
	 */
	private void loadVideos() {

		videoItems = new ArrayList<ImageItem>();
		fileNames = new ArrayList<String>();
		

		// Rows are selected by this screen's folder name together with the vault's videos folder
		// constant.
		Cursor filesCursor = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);

		if (filesCursor != null) {
			if (filesCursor.moveToFirst()) {
				do {
					int columnIdIndex = filesCursor.getColumnIndexOrThrow("HiddenFilesColumnID");
					int columnNewNameIndex = filesCursor.getColumnIndexOrThrow("HiddenFilesNewName");
					int columnOldNameIndex = filesCursor.getColumnIndexOrThrow("HiddenFilesOldName");

					String fileUniqueId = String.valueOf(filesCursor.getInt(columnIdIndex));
					String newFileName = filesCursor.getString(columnNewNameIndex);
					String destinationPath = filesCursor.getString(columnOldNameIndex);
					// getCount is the cursor's total row count, so every item of a three-row
					// folder carries "3", not its own index.
					String fileCount = String.valueOf(filesCursor.getCount());

					String caption = VaultUtils.getFileName(newFileName);

					videoItems.add(new ImageItem(fileUniqueId, caption, newFileName, fileCount, destinationPath));

					fileNames.add(newFileName);
				} while (filesCursor.moveToNext());
			}
			filesCursor.close();
		}
	}

	/**
	 * Stays empty when the intent carries no extras, and loadVideos then queries with it as is.
	 */
	String folderName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity_for_hidden);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nophotos)
				.showImageForEmptyUri(R.drawable.nophotos)
				.showImageOnFail(R.drawable.nophotos)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
			// Bundle.getInt yields 0 when the key is missing, so the pager then opens on the first
			// video.
			position = bundle.getInt("POSITION");
		}

		database = new VaultDatabase(this);

		menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.parseColor("#FFFFFF"));
		((ImageView) findViewById(R.id.ImageView01)).setColorFilter(Color.parseColor("#FFFFFF"));

		findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		titleText = (TextView) findViewById(R.id.textView2);

		hasShownDeleteWarning=false;
		hasShownRestoreWarning=false;

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pagePosition) {

			}

			@Override
			public void onPageScrolled(int pagePosition, float pageOffset, int pageOffsetPixels) {

				// pagePosition here is the leftmost visible page, so the current file, position
				// and title follow the drag itself rather than waiting for a settled page.
				currentFile = new File(videoItems.get(pagePosition).getPath());

				position = pagePosition;

				// The title is the text after the last '/': "/vault/v/clip.mp4" gives "clip.mp4";
				// with no slash, lastIndexOf returns -1 and the whole path is shown.
				titleText.setText(videoItems.get(position).getPath()
						.substring(videoItems.get(position).getPath().lastIndexOf("/") + 1));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		LinearLayout restoreButton = (LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout shareButton = (LinearLayout) findViewById(R.id.linearLayout2);
		LinearLayout deleteButton = (LinearLayout) findViewById(R.id.linearLayout3);

		restoreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.linearLayout1:
			restoreCurrentVideo();
			break;

		case R.id.linearLayout2:
			shareCurrentVideo();
			break;

		case R.id.linearLayout3:
			showDeleteDialog();
			break;
		}
	}

	public void showDeleteDialog() {

		new AlertDialog.Builder(this)
				.setTitle("Delete video")
				.setMessage("Are you sure you want to delete this video?")
				.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Whatever this check yields, DeleteTask runs once the user confirms.
						if (VaultUtils.isNetworkConnected(Activity_Videos_Hidden_Single.this)
                                && VaultUtils.getStringPref(Activity_Videos_Hidden_Single.this,
								AppConstants.prefProAppUpgrade, "").equals("")) 
						{
							
							if (hasShownRestoreWarning==false) {
								hasShownRestoreWarning=true;
							}
							
						}						

						new DeleteTask().execute();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	public void restoreCurrentVideo() {

		if (VaultUtils.isNetworkConnected(this)
                && VaultUtils.getStringPref(Activity_Videos_Hidden_Single.this,
				AppConstants.prefProAppUpgrade, "").equals("")) 
		{
			if (hasShownDeleteWarning==false) {
				hasShownDeleteWarning=true;
			}
		}
		new RestoreTask().execute();
	}

	/**
	 * Moves the displayed video from its vault path back to the path stored as its old name,
	 * showing a non-cancelable donut progress dialog meanwhile.
	 */
	private class RestoreTask extends AsyncTask<String, String, Boolean> {

		Dialog progressDialog;
		DonutProgress donutProgress;
		TextView titleTextView;
		TextView subTextViewSize;
		TextView countTextView;

		// counters
		long totalByteSize = 0, byteCount = 0;

		/**
		 * previousTime starts at 0, so the first copied chunk always publishes progress.
		 */
		long currentTime = 0, previousTime = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean moved = false;
			
			// index was set by onPreExecute on the UI thread before this runs, so the item cannot
			// shift under the background work.
			String sourcePath = videoItems.get(index).getPath();
			File sourceFile = new File(sourcePath);
			totalByteSize = sourceFile.length();
			
			String destinationPath = videoItems.get(index).getOldPath();

			File destinationFile = new File(destinationPath);

			File parentDir = destinationFile.getParentFile();

			// The original folder may have been removed since hiding; creating it lets the rename
			// or copy target exist.
			if (parentDir != null && !parentDir.exists()) {
				boolean dirCreated = parentDir.mkdirs();
				Log.d("PARENT", String.valueOf(dirCreated));
			}

			String fileName = VaultUtils.getFileName(destinationPath);

			// File on SD Card
			int storageType = VaultUtils.isExternalStoragePath(Activity_Videos_Hidden_Single.this, destinationPath);

			// For type 0 only a rename is tried, with no copy fallback; a failed rename leaves the
			// file and its row in place. For any type other than 0 or 1, moved stays false.
			if (storageType == 0) {

				File currentFile = new File(sourcePath);

				// A rename is one step, so the full length is published first and the donut jumps
				// straight to 100.
				byteCount += new File(sourcePath).length();
				publishProgress("1", String.valueOf(totalByteSize), String.valueOf(byteCount));

				File finalFile = new File(destinationPath);

				moved = currentFile.renameTo(finalFile);

				if (moved) {

					VaultUtils.scanMediaFile(Activity_Videos_Hidden_Single.this, destinationPath);
					database.deleteHiddenFile(sourcePath);
				}

			} else if (storageType == 1) {

				// try renaming if the files are in same volume
				File currentFile = new File(sourcePath);
				File finalFile = new File(destinationPath);

				moved = false;

				// A rename across volumes fails, which sends control to the copy-then-delete
				// fallback below.
				moved = currentFile.renameTo(finalFile);

				// renaming is a success.
				// no further work is needed
				if (moved) {
					
					byteCount += new File(sourcePath).length();
					publishProgress("1", String.valueOf(totalByteSize), String.valueOf(byteCount));
					
				} else {

					// copy the file to the external card now
					boolean copiedFlag = false;

					// if uri is not set, use regular method for writing to
					// external card.
					if (VaultUtils.getStringPref(Activity_Videos_Hidden_Single.this,
							AppConstants.prefExtUriTree, "").equals(""))
					{

						// Plain stream copy, used when no tree URI is stored. try-with-resources
						// closes both streams even if read or write throws.
						try (InputStream in = new FileInputStream(sourcePath);
								OutputStream out = new FileOutputStream(destinationPath)) {

							byte[] buf = new byte[8192];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);

								// For a 20000-byte file the reads return 8192, 8192 and 3616, so
								// byteCount goes 8192, 16384, 20000; read then returns -1 and the
								// loop ends.
								byteCount += len;

								currentTime = System.currentTimeMillis();
								// Progress is published at most once per
								// 500 ms, which keeps the UI
								// thread from getting one update per 8192-byte chunk.
								if (currentTime - previousTime > 500)
								{
									previousTime = currentTime;

									publishProgress("1", String.valueOf(totalByteSize), String.valueOf(byteCount));
								}

							}
							in.close();
							out.close();

							copiedFlag = true;

						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					// uri is set. use it for writing the file
					// to external card
					else {
						// With a stored tree URI, writing goes through the document tree: the
						// parent folder is the path up to its last '/', and a new document is
						// created there under the original file name.
						DocumentFile writeFolderDoc = VaultUtils.findDocumentFile(
								destinationPath.substring(0, destinationPath.lastIndexOf("/")),
								Activity_Videos_Hidden_Single.this);
						DocumentFile fileDoc = writeFolderDoc.createFile("", fileName);

						if (fileDoc != null) {
							try (InputStream in = new FileInputStream(sourcePath);
									OutputStream out = getContentResolver().openOutputStream(fileDoc.getUri())) {

								// openOutputStream can return null; copiedFlag then stays false
								// and the source is kept.
								if (out != null) {
									byte[] buf = new byte[8192];
									int len;
									while ((len = in.read(buf)) > 0) {
										out.write(buf, 0, len);

										byteCount += len;
										currentTime = System.currentTimeMillis();

										if (currentTime - previousTime > 500)
										{
											previousTime = currentTime;

											publishProgress("1", String.valueOf(totalByteSize),
													String.valueOf(byteCount));
										}
									}

									in.close();
									out.close();

									copiedFlag = true;
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// The source is deleted only after a full copy. If that delete fails, moved
					// stays false, so both copies exist and the database row remains.
					if (copiedFlag) {
						File fileToDelete = new File(sourcePath);
						boolean deleted = fileToDelete.delete();

						if (deleted) {
							moved = true;
						}
					}
				}

				// Only a completed move triggers the media scan of the restored path and the row
				// removal for the vault path.
				if (moved) {
					VaultUtils.scanMediaFile(Activity_Videos_Hidden_Single.this, destinationPath);
					database.deleteHiddenFile(sourcePath);
				}
			}

			// True only when the video left the vault; only then is the item removed below.
			return moved;

		}

		int index = 0;

		@Override
		protected void onPostExecute(Boolean result) {

			// On failure the lists keep the item, but the adapter is still notified and the dialog
			// closed.
			if (result) {
				videoItems.remove(index);
				fileNames.remove(index);
			}

			adapter.notifyDataSetChanged();

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// With nothing left to show, the viewer closes itself.
			if (videoItems.size() == 0) {
				onBackPressed();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			try {
				String stringTotalSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
				String stringByteSize = VaultUtils.formatByteSize(Long.parseLong(values[2]));

				// Percent is done*100/total in whole numbers: 16384 of 20000 gives 81. A zero
				// total throws ArithmeticException, which the catch swallows, leaving the display
				// unchanged.
				long currentProgress = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);

				donutProgress.setProgress((int) currentProgress);

				subTextViewSize.setText(stringByteSize + "/" + stringTotalSize);
				// Each task handles exactly one file, so the count always reads 1/1.
				countTextView.setText(1 + "/" + 1);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(Activity_Videos_Hidden_Single.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			// Non-cancelable, so the dialog cannot be dismissed while the file is being moved.
			progressDialog.setCancelable(false);

			donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);

			titleTextView = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			titleTextView.setText(getString(R.string.decrypting));

			subTextViewSize = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			countTextView = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

			donutProgress.setMax(100);

			String text = "0 KB/" + VaultUtils.formatByteSize(totalByteSize);

			subTextViewSize.setText(text);
			countTextView.setText(1 + "/" + 1);

			resetProgress();

			progressDialog.show();

			// Read on the UI thread so doInBackground and onPostExecute work on the same entry.
			index = viewPager.getCurrentItem();
		}

		void resetProgress() {

			donutProgress.setProgress(0);
		}
	}

	/**
	 * Deletes the displayed video file and, only if the deletion succeeded, its database row,
	 * behind a blocking progress dialog.
	 */
	private class DeleteTask extends AsyncTask<String, String, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {

			String sourcePath = videoItems.get(index).getPath();

			File fileToDelete = new File(sourcePath);

			boolean deleted = fileToDelete.delete();
			if (deleted) {
				database.deleteHiddenFile(sourcePath);
			}

			return deleted;

		}

		int index = 0;

		@Override
		protected void onPostExecute(Boolean result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Lists and adapter change only on success; otherwise the item stays and a toast
			// reports the failure.
			if (result) {
				videoItems.remove(index);
				fileNames.remove(index);

				adapter.notifyDataSetChanged();

				if (videoItems.size() == 0) {
					onBackPressed();
				}
			} else {
				Toast.makeText(Activity_Videos_Hidden_Single.this, "Unable to delete video", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Activity_Videos_Hidden_Single.this);

			progressDialog.setTitle("Deleting video");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);

			progressDialog.show();

			index = viewPager.getCurrentItem();
		}

	}

    @Override
    public void onDestroy() {
        menuLayoutTop = null;
        menuLayout = null;
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume rebuilds the lists and a new adapter, so the pager reflects
		// the database after returning from elsewhere.
		loadVideos();

		adapter = new FileViewPagerAdapter(this, fileNames);
		viewPager.setAdapter(adapter);

		viewPager.setCurrentItem(position);

		titleText = (TextView) findViewById(R.id.textView2);

		// The stored position can exceed the reloaded list, for example after rows vanished, so
		// the title is set only for a valid index.
		if (videoItems.size() > position) {
			titleText.setText(videoItems.get(position).getPath()
					.substring(videoItems.get(position).getPath().lastIndexOf("/") + 1));
		}
	}

	public void shareCurrentVideo() {

		ArrayList<String> singlePath = new ArrayList<String>();
		// The vault path at position, as last set by the scroll listener or the intent, is wrapped
		// in a one-element list for sharing.
		singlePath.add(fileNames.get(position));
		VaultUtils.shareVideoPaths(Activity_Videos_Hidden_Single.this, singlePath);
	}
}
