/*
 * Shows the images hidden in one vault folder as swipeable pages and lets the user restore, share
 * or delete the image on the current page. onResume reads that folder's rows from VaultDatabase
 * into two parallel lists: hiddenPaths feeds the pager adapter, and items also carries each
 * image's original path. Restore runs MoveFilesTask and delete runs DeleteImageTask. Each task
 * captures the pager's current index in onPreExecute, works on that file and its database row off
 * the main thread, then removes the same index from both lists in onPostExecute. When the last
 * image is removed, the activity backs out.
 */
package com.dev.mediavault.vault.images;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.adapters.ImagePagerAdapter;
import androidx.documentfile.provider.DocumentFile;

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

import app.model.ImageItem;

public class Activity_Images_Hidden_Single extends BaseActivity implements OnClickListener 
{
	/**
	 * Both are set in onCreate and cleared in onDestroy, so the static fields do not keep this
	 * activity's views once it is destroyed.
	 */
	public static RelativeLayout menuLayoutTop;
	public static RelativeLayout menuLayout;
	
	ViewPager viewPager;
	ImagePagerAdapter adapter;
	/**
	 * Vault file paths in the same order as items. The adapter is built from this list, so it must
	 * stay index-aligned with items.
	 */
	ArrayList<String> hiddenPaths = new ArrayList<String>();
	
	/**
	 * Page index. It starts from the POSITION extra and follows onPageScrolled. It picks the page
	 * that onResume returns to and the file that shareImage sends.
	 */
	int position = 0;
	
	DisplayImageOptions imageOptions;
	
	private boolean externalStorageMode = false;
	private boolean externalStorageFlag	= false;
	
	TextView titleView;
	/**
	 * File of the page that onPageScrolled last reported.
	 */
	File currentFile;
		
	/**
	 * One entry per database row. Each entry holds the vault path and the original path that
	 * MoveFilesTask restores to.
	 */
	ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	
	private ImageLoader imageLoader =  ImageLoader.getInstance();
	/**
	 * Folder whose rows loadItems reads. It stays empty when the intent carries no extras.
	 */
	String folderName = "";
	VaultDatabase database;
	
	
	
	


	/**
	 * Deletes the vault file on the current page. Its database row is removed only when the file
	 * delete succeeds.
	 */
	private class DeleteImageTask extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog progressDialog ;
		
		/**
		 * Captured on the main thread in onPreExecute, before doInBackground uses it to read
		 * hiddenPaths.
		 */
		int index = 0;
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			String filePath = hiddenPaths.get(index);
			File currentFile = new File(filePath);
			boolean deleted = false;
			// If the delete fails, both the file and its row stay, and onPostExecute shows a toast
			// instead of removing the page.
			if(currentFile.delete())
			{
				deleted = true;
				database.deleteHiddenFile(filePath);
			}
			else
			{
				deleted = false;
			}
			return deleted;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if(progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if(result)
			{
				// items and hiddenPaths are parallel lists, so both must lose the same index.
				items.remove(index);
				hiddenPaths.remove(index);
				adapter.notifyDataSetChanged();
				// With no pages left there is nothing to show, so the viewer closes.
				if(items.size() == 0)
				{
					onBackPressed();
				}
			}
			else
			{
				Toast.makeText(Activity_Images_Hidden_Single.this, "Unable to delete image", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(Activity_Images_Hidden_Single.this);
			progressDialog.setTitle("Deleting image");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
			index = viewPager.getCurrentItem();
		}
	}
	
	/**
	 * Moves the current page's file out of the vault back to its original path, showing byte
	 * progress in a donut dialog.
	 */
	private class MoveFilesTask extends AsyncTask<String, String, Boolean>
	{
		Dialog progressDialog;
		TextView titleText;
		TextView subText;
		TextView numberText;
		DonutProgress donutProgress;
		
		/**
		 * totalBytes is the size of the source file. copiedBytes grows as data moves, and
		 * onProgressUpdate turns the two into a percentage.
		 */
		long totalBytes = 0;
		long copiedBytes = 0;
		int index = 0;
		/**
		 * Starts at 0, so the first chunk of a copy always publishes progress. Later chunks
		 * publish only after more than 500 ms have passed.
		 */
		long lastUpdateTime = 0;
				
		@Override
		protected Boolean doInBackground(String... params) 
		{

            String sourcePath = items.get(index).getPath();
            File sourceFile = new File(sourcePath);

            totalBytes = sourceFile.length();

            String destPath = items.get(index).getOldPath();
            File destFile = new File(destPath);
            File destParent = destFile.getParentFile();

            // Recreates the original folder if it no longer exists, so the rename or copy into it
            // has a target directory.
            if (destParent != null && !destParent.exists()) {
                boolean created = destParent.mkdirs();
                Log.d("PARENT", String.valueOf(created));
            }

            String name = VaultUtils.getFileName(destPath);

            // The result picks the route. 0 does a plain rename only. 1 tries a rename and falls
            // back to copying. Any other value moves nothing.
            int pathType = VaultUtils.isExternalStoragePath(
                    Activity_Images_Hidden_Single.this,
                    destPath
            );

            if (pathType == 0) {
                // A rename moves no bytes that can be counted, so progress is reported as complete
                // before the rename runs.
                copiedBytes += new File(sourcePath).length();
                publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));

                // The row is dropped only if the rename succeeds. Otherwise the file stays at its
                // vault path.
                if (new File(sourcePath).renameTo(new File(destPath))) {
                    VaultUtils.scanMediaFile(Activity_Images_Hidden_Single.this, destPath);
                    database.deleteHiddenFile(sourcePath);
                }
                return false;
            }

            if (pathType != 1) {
                return false;
            }

            // A rename can fail, for example across filesystems. In that case the bytes are copied
            // and the source is deleted afterwards.
            boolean success = new File(sourcePath).renameTo(new File(destPath));

            if (success) {
                copiedBytes += new File(destPath).length();
                publishProgress("1", String.valueOf(totalBytes), String.valueOf(copiedBytes));
            }
            else {

                // Rename failed: copy the file over, then delete the source
                boolean moveSuccess = false;

                // With no tree URI saved under prefExtUriTree, the destination is written through
                // java.io. Otherwise it is written through a DocumentFile obtained from
                // VaultUtils.findDocumentFile.
                if (VaultUtils.getStringPref(
                        Activity_Images_Hidden_Single.this,
                        AppConstants.prefExtUriTree,
                        ""
                ).equals("")) {

                    try (InputStream in = new FileInputStream(sourcePath);
                         OutputStream out = new FileOutputStream(destPath)) {

                        byte[] buffer = new byte[8192];
                        int read;

                        while ((read = in.read(buffer)) > 0) {

                            out.write(buffer, 0, read);
                            copiedBytes += read;

                            long now = System.currentTimeMillis();

                            // Progress is published only when more than
                            // 500 ms have passed since the last
                            // update. This limits UI updates to at most one per interval, however
                            // small the reads.
                            if (now - lastUpdateTime > 500) {

                                lastUpdateTime = now;

                                publishProgress(
                                        "1",
                                        String.valueOf(totalBytes),
                                        String.valueOf(copiedBytes)
                                );
                            }
                        }

                        in.close();
                        out.close();

                        moveSuccess = true;

                    } catch (IOException e) {
                        moveSuccess = false;
                        e.printStackTrace();
                    }

                } else {

                    // The parent is the text before the last slash, so "/a/b/c.jpg" gives "/a/b".
                    // The new file is created inside that directory's DocumentFile.
                    String parent = destPath.substring(0, destPath.lastIndexOf("/"));
                    DocumentFile destParentFile = VaultUtils.findDocumentFile(
                            parent,
                            Activity_Images_Hidden_Single.this
                    );

                    // createFile returns null when it cannot create the file. In that case no copy
                    // runs and moveSuccess stays false.
                    DocumentFile destDocFile = destParentFile.createFile("", name);

                    if (destDocFile != null) {

                        try (InputStream in = new FileInputStream(sourcePath);
                             OutputStream out = getContentResolver()
                                     .openOutputStream(destDocFile.getUri())) {

                            // openOutputStream may return null. Then nothing is copied and
                            // moveSuccess stays false.
                            if (out != null) {

                                byte[] buffer = new byte[8192];
                                int read;

                                while ((read = in.read(buffer)) > 0) {

                                    out.write(buffer, 0, read);
                                    copiedBytes += read;

                                    long now = System.currentTimeMillis();

                                    if (now - lastUpdateTime > 500) {

                                        lastUpdateTime = now;

                                        publishProgress(
                                                "1",
                                                String.valueOf(totalBytes),
                                                String.valueOf(copiedBytes)
                                        );
                                    }
                                }

                                in.close();
                                out.close();

                                moveSuccess = true;
                            }

                        } catch (IOException e) {
                            moveSuccess = false;
                            e.printStackTrace();
                        }
                    }
                }

                // The source is deleted only after a complete copy, and success also needs that
                // delete. A failed delete therefore leaves the row in place, even though a copy
                // exists at destPath.
                if (moveSuccess) {

                    if (new File(sourcePath).delete()) {
                        success = true;
                    }
                }
            }

            // Runs only when the file has reached destPath, either by rename or by copy plus
            // delete. Only then is the vault row removed.
            if (success) {
                VaultUtils.scanMediaFile(
                        Activity_Images_Hidden_Single.this,
                        destPath
                );

                database.deleteHiddenFile(sourcePath);
            }

            return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// Removes the page at the captured index from both parallel lists, then tells the
			// adapter the data changed.
			items.remove(index);
			hiddenPaths.remove(index);
			adapter.notifyDataSetChanged();
			
			if(progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if(items.size() == 0)
			{
				onBackPressed();
			}
			
			
		}
		
		@Override
		protected void onProgressUpdate(String... values) 
		{
			super.onProgressUpdate(values);
			
			try
			{
				// values[1] is the total and values[2] the bytes copied so far. values[0] is not
				// read here.
				String maxFileSize = VaultUtils.formatByteSize(Long.parseLong(values[1]));
				String currentCopiedBytes = VaultUtils.formatByteSize(Long.parseLong(values[2]));
				// For example, 500000 of 2000000 bytes gives 500000*100/2000000 = 25. A 0-byte
				// source makes this divide by zero. The catch below swallows that
				// ArithmeticException, and the dialog keeps its last values.
				long progressVal = (Long.parseLong(values[2]) * 100) / Long.parseLong(values[1]);
				donutProgress.setProgress((int) progressVal);
				subText.setText(currentCopiedBytes.concat("/").concat(maxFileSize));
				numberText.setText("1/1");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new Dialog(Activity_Images_Hidden_Single.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);
			
			donutProgress = (DonutProgress)progressDialog.findViewById(R.id.donut_progress);
			
			titleText = (TextView)progressDialog.findViewById(R.id.textViewTitle);
			// The same custom dialog layout is used, with its title set to the decrypting string.
			titleText.setText(getString(R.string.decrypting));
			subText = (TextView)progressDialog.findViewById(R.id.textViewSubText);
			numberText = (TextView)progressDialog.findViewById(R.id.textViewNumberOfFiles);
			
			donutProgress.setMax(100);
			
			// The size of the image on the current page, which doInBackground then moves.
			totalBytes = new File(items.get(viewPager.getCurrentItem()).getPath()).length();
			String maxFileSize = VaultUtils.formatByteSize(totalBytes);
			subText.setText("0 KB/"+maxFileSize);
			numberText.setText("1/1");
			donutProgress.setProgress(0);
			progressDialog.show();
			
			// Read on the main thread once the dialog is up, so doInBackground moves the page that
			// was showing when restore was tapped.
			index = viewPager.getCurrentItem();
		}
	}
	
	/**
	 * Rebuilds both parallel lists from the rows for folderName under the images folder. A null or
	 * empty cursor leaves both lists empty.
	 */
	private void loadItems()
	{
		// Fresh lists are built on each reload. onResume builds the adapter after this, so the
		// adapter gets the new hiddenPaths.
		hiddenPaths = new ArrayList<String>();
		
		items = new ArrayList<ImageItem>();
		Cursor cursor = database.getHiddenFilesInFolder(folderName, AppConstants.imagesFolderName);
		
		if(cursor != null && cursor.moveToFirst())
		{
			do
			{			
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("HiddenFilesColumnID"));
				
				String hiddenPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
				
				String oldPath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesOldName"));
				
				// The cursor's total row count, so every item gets the same value.
				String count = String.valueOf(cursor.getCount());
				
				items.add(new ImageItem(String.valueOf(id),VaultUtils.getFileName(hiddenPath),hiddenPath,count ,oldPath));
				
				hiddenPaths.add(hiddenPath);
			}while(cursor.moveToNext());
		}
		// The cursor is closed even when it had no rows.
		if(cursor != null)
			cursor.close();
	}
	
	/**
	 * Asks for confirmation first. DELETE starts DeleteImageTask on the current page. The negative
	 * button only dismisses the dialog.
	 */
	public void showDeleteDialog()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Delete image");
		alertBuilder.setMessage("Are you sure you want to delete this image?");
		alertBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(VaultUtils.isNetworkConnected(Activity_Images_Hidden_Single.this) && VaultUtils.getStringPref(Activity_Images_Hidden_Single.this, AppConstants.prefProAppUpgrade, "").equals(""))
				{
					
					if(!externalStorageFlag)
					{
						externalStorageFlag = true;
					}					
				}
				new DeleteImageTask().execute();
			}
		});
		alertBuilder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		alertBuilder.show();
	}
	
	/**
	 * Starts MoveFilesTask, which restores the image on the current page to its original path.
	 */
	public void decryptImage()
	{
		if(VaultUtils.isNetworkConnected(Activity_Images_Hidden_Single.this) && VaultUtils.getStringPref(Activity_Images_Hidden_Single.this, AppConstants.prefProAppUpgrade, "").equals(""))
		{
			
			if(!externalStorageMode)
			{
				externalStorageMode = true;
			}				
		}
		
		new MoveFilesTask().execute();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Maps the three bottom-bar layouts to restore, share and delete.
		switch(v.getId())
		{
			case R.id.linearLayout1:
			{
				decryptImage();
				break;
			}
			case R.id.linearLayout2:
			{
				shareImage();
				break;
			}
			case R.id.linearLayout3:
			{
				showDeleteDialog();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_viewer_activity_for_hidden);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Every load state, whether loading, empty URI or failure, falls back to the nophotos
		// drawable. Results are cached in memory and on disk, and images are oriented by their
		// EXIF data.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.nophotos)
		.showImageForEmptyUri(R.drawable.nophotos)
		.showImageOnFail(R.drawable.nophotos)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.build();
	
			
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Both extras are optional. Without them, position stays 0 and folderName stays empty.
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
		{
			position = bundle.getInt("POSITION");
			
			folderName = bundle.getString("FOLDER_NAME");
		}
		
		database = new VaultDatabase(this);
		
		menuLayoutTop = (RelativeLayout)findViewById(R.id.menu_layoutTop);
		menuLayout = (RelativeLayout)findViewById(R.id.menu_layout);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		
		ImageView close = (ImageView)findViewById(R.id.imageView2);
		close.setColorFilter(Color.parseColor("#FFFFFF"));
		
		ImageView info = (ImageView)findViewById(R.id.ImageView01);
		info.setColorFilter(Color.parseColor("#FFFFFF"));
		
		ImageView backImageView = (ImageView)findViewById(R.id.imageView1);
		backImageView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		titleView = (TextView)findViewById(R.id.textView2);
		
		externalStorageMode = false;
		externalStorageFlag = false;
		
		viewPager.addOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int pos, float positionOffset, int posOffsetPixels) 
			{
				// Fires repeatedly during a swipe. pos is the first page currently displayed, so
				// position and the title follow that page.
				currentFile = new File(items.get(pos).getPath());
				
				position = pos;
			
				// The title is the file name after the last slash, so "/v/x/abc.jpg" gives
				// "abc.jpg".
				titleView.setText(items.get(pos).getPath().substring(items.get(position).getPath().lastIndexOf("/")+1));
			}
			
			@Override
			public void onPageSelected(int pos) 
			{
				
			}
			
			@Override
			public void onPageScrollStateChanged(int pos) 
			{
				
			}
		});
		
		LinearLayout decrypt = (LinearLayout)findViewById(R.id.linearLayout1);
		LinearLayout share = (LinearLayout)findViewById(R.id.linearLayout2);
		LinearLayout deletePhoto = (LinearLayout)findViewById(R.id.linearLayout3);
		
		decrypt.setOnClickListener(this);
		share.setOnClickListener(this);
		deletePhoto.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() 
	{
		menuLayoutTop = null;
		menuLayout = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Reloading on every resume picks up rows that changed in the database while the activity
		// was paused. The adapter is then rebuilt so it holds the new hiddenPaths list, and
		// setCurrentItem returns to the remembered page.
		loadItems();
		adapter = new ImagePagerAdapter(this,hiddenPaths);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		
		titleView = (TextView)findViewById(R.id.textView2);
		
		// position can point past the end of the list after pages were removed, for example
		// position 3 with three items, so the title is set only for a valid index.
		if(items.size() > position)
		{
			titleView.setText(items.get(position).getPath().substring(items.get(position).getPath().lastIndexOf("/")+1));
		}
	}
	
	public void shareImage()
	{
		// shareImagePaths takes a list, and here it holds a single path.
		ArrayList<String> imagePaths = new ArrayList<String>();
		// Shares the file at the current position, so hiddenPaths must not be empty.
		imagePaths.add(hiddenPaths.get(position));
		VaultUtils.shareImagePaths(this, imagePaths);
	}
}
