/*
 * Shows the images of one folder full screen in a swipeable pager, and lets the user move the
 * current image into the vault, share it or delete it. The paths come from a MediaStore query run
 * in a background task and are kept in imagePaths. That list is the pager's data, and every action
 * reads it by index. Move and delete each run in their own background task. When a move fails in
 * storage mode 1, or when any delete fails, a dialog asks for a document tree; the grant returned
 * to onActivityResult finishes the pending delete through that tree, and deletePending records
 * which action led there.
 */
package com.dev.mediavault.vault.images;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.app.Activity;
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

import com.dev.mediavault.R;
import com.dev.mediavault.activities.BaseActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Activity_Images_Gallery_Images_Single extends BaseActivity implements OnClickListener {

	ViewPager viewPager;
	ImagePagerAdapter adapter;
	/**
	 * Paths of the folder's images, newest first; the pager, the tasks and the actions all index
	 * into this one list, and entries are removed from it only on the UI thread.
	 */
	ArrayList<String> imagePaths=new ArrayList<String>();
	/**
	 * Starts from the POSITION extra and then follows the scroll callback; shareImage reads it.
	 */
	int position=0;
	/**
	 * These are static, so they outlive this instance unless onDestroy clears them.
	 */
	public static RelativeLayout menuLayoutTop,menuLayout;
	private TextView fileNameView;
	File currentFile;
	private boolean sdCardAccessChecked=false;
	private boolean rootAccessChecked=false;
	// True when a failed delete, not a failed move, asked for the tree grant.
	private boolean deletePending=false;
	/**
	 * The image loader is a process-wide singleton, so the init call below configures it for every
	 * user.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	String folderName="";
	String folderPath="";
	SharedPreferences preferences;
	VaultDatabase database;
	DisplayImageOptions displayOptions ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_viewer_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Shows the same placeholder while loading, for an empty URI and on failure, caches in
		// memory and on disk, and applies EXIF orientation.
		displayOptions  = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nophotos).showImageForEmptyUri(R.drawable.nophotos).showImageOnFail(R.drawable.nophotos).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		// Without extras the defaults stay: position 0 and empty folder name and path.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
		{
			position=bundle.getInt("POSITION");
			folderName=bundle.getString("FOLDER_NAME");
			folderPath=bundle.getString("FOLDER_PATH");
		}
		
		preferences=getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
		database=new VaultDatabase(this);
		
		menuLayoutTop=(RelativeLayout)findViewById(R.id.menu_layoutTop);
		menuLayout=(RelativeLayout)findViewById(R.id.menu_layout);
		viewPager=(ViewPager)findViewById(R.id.viewpager);
		
		ImageView imageLeft=(ImageView)findViewById(R.id.imageView2);
		imageLeft.setColorFilter(Color.parseColor("#FFFFFF"));
		ImageView imageShare=(ImageView)findViewById(R.id.ImageView01);
		imageShare.setColorFilter(Color.parseColor("#FFFFFF"));

		ImageView backArrow=(ImageView)findViewById(R.id.imageView1);
		backArrow.setOnClickListener(new OnClickListener() {

		     @Override			
		     public void onClick(View v) {
		    	 onBackPressed();
		       }
		  });

		fileNameView=(TextView)findViewById(R.id.textView2);
		// Loading runs off the UI thread, and the pager gets its adapter only when the task
		// finishes, so the listener below sees no pages until then.
		new LoadImagesTask().execute();
		sdCardAccessChecked=false;
		rootAccessChecked=false;
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {	

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int page) {

			}

			@Override
			public void onPageScrolled(int page, float offset, int offsetPixels) {
				// This is called many times during a swipe, with the page at the left edge of the
				// view, so position follows the drag; e.g. ".../DCIM/IMG_1.jpg" shows as
				// "IMG_1.jpg".
				currentFile=new File(imagePaths.get(page));
				position=page;
				fileNameView.setText(imagePaths.get(position).substring(imagePaths.get(position).lastIndexOf("/")+1));

			}
		});


		LinearLayout moveImage=(LinearLayout)findViewById(R.id.linearLayout1);
		LinearLayout shareImage=(LinearLayout)findViewById(R.id.linearLayout2);
		LinearLayout deleteImage=(LinearLayout)findViewById(R.id.linearLayout3);
		
		moveImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		

	}	

	@Override
	public void onDestroy() {
		// Clearing the static fields keeps them from holding this destroyed activity's views.
		menuLayoutTop=null;
		menuLayout=null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Fills imagePaths from MediaStore behind a progress dialog the user cannot cancel, then binds
	 * the pager to the list.
	 */
	private class LoadImagesTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) {
			imagePaths=new ArrayList<>();
			resolver=getContentResolver();
			String[] projectionPhotos = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED };
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
			// Sorting by DATE_MODIFIED DESC puts the newest image first, which sets the order of
			// the pager's pages.
			Cursor photoCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projectionPhotos,null,null,sortOrder);
									
			if(photoCursor!=null)
			{
				if (photoCursor.moveToFirst())
				{
					do{
						String imagePath = photoCursor.getString(photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

						// Only direct children match, because the part before the last "/" must
						// equal folderPath exactly; e.g. ".../DCIM/a.jpg" matches ".../DCIM", but
						// ".../DCIM/x/a.jpg" does not.
						if(imagePath.substring(0,imagePath.lastIndexOf("/")).equals(folderPath))
						{

							imagePaths.add(imagePath);							
						}
					}while(photoCursor.moveToNext());
				}
			}
			
			if(photoCursor!=null)
    			photoCursor.close();
			
			return null;
		}
		ContentResolver resolver;
		ProgressDialog progressDialog;
		protected void onPreExecute()
		{
			progressDialog=new ProgressDialog(Activity_Images_Gallery_Images_Single.this);
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		protected void onPostExecute(String result)
		{
			// The adapter wraps the list built in the background, and the pager then jumps to the
			// page passed in.
			adapter=new ImagePagerAdapter(Activity_Images_Gallery_Images_Single.this,imagePaths);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
			
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// With no images the activity finishes; the size check below then also fails, so no
			// name is read from the empty list.
			if(imagePaths.size()==0)
				finish();
			
			// A position past the end leaves the name label unset instead of throwing.
			if(imagePaths.size()>position)			
			fileNameView.setText(imagePaths.get(position).substring(imagePaths.get(position).lastIndexOf("/")+1));

		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.linearLayout1:
			moveImage();
			break;			
		case R.id.linearLayout2:
			shareImage();
			break;
		case R.id.linearLayout3:
			showDeleteConfirmation();
			break;
		default:break;
		}
		
	}

	private void showDeleteConfirmation()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Delete image").setMessage("Are you sure you want to delete this image?").setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(VaultUtils.isNetworkConnected(Activity_Images_Gallery_Images_Single.this)&& VaultUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.prefProAppUpgrade, "").equals("") && !rootAccessChecked)
				{
					rootAccessChecked=true;
				}
				new DeleteImageTask().execute();
				
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	
            }
        }).show();
	}
	
	
	private void moveImage()
	{
        if(VaultUtils.isNetworkConnected(Activity_Images_Gallery_Images_Single.this)&& VaultUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.prefProAppUpgrade, "").equals("") && !sdCardAccessChecked)
		{
			sdCardAccessChecked=true;
		}
		new MoveImageTask().execute();		

	}
	

    /**
     * Moves the image on the page shown at the start into the vault behind a progress ring. Mode 1
     * may fall back to copying the bytes and then to deleting the source through the saved tree.
     */
    private class MoveImageTask extends AsyncTask<String, String, Boolean>
	{
		Dialog progressDialog;
		TextView titleView;
		TextView subTextView;
		TextView numberOfFilesView;
		DonutProgress donutProgress;
		/**
		 * Byte counts for the progress ring; bytesCopied grows as data moves, and lastPublishTime
		 * limits updates to about one per half second.
		 */
		long fileSize=0;
		long bytesCopied=0;
		long lastPublishTime=0;
		/**
		 * Set only in mode 1, and only when a tree URI is stored; it is used to delete the source
		 * through the tree when File.delete fails.
		 */
		DocumentFile folderDocument=null;
		/**
		 * Captured in onPreExecute, so the task works on the page shown when it started, even if
		 * the user swipes in the meantime.
		 */
		int index;
		int storageMode;
		
		@Override
		protected Boolean doInBackground(String... params) {            
            boolean result=false;
            
			String filePath=imagePaths.get(index);           
			
            fileSize=new File(filePath).length();
            String fileName=VaultUtils.getFileNameWithoutExtension(filePath);            
            storageMode=VaultUtils.isExternalStoragePath(Activity_Images_Gallery_Images_Single.this,filePath.substring(0,filePath.lastIndexOf("/")));
            String sdCardUri=VaultUtils.getStringPref(Activity_Images_Gallery_Images_Single.this, AppConstants.prefExtUriTree, "");
            if(storageMode==1)
            {
            	 if(!sdCardUri.equals(""))
            	 {
                 	folderDocument=VaultUtils.findDocumentFile(filePath.substring(0,filePath.lastIndexOf("/")),Activity_Images_Gallery_Images_Single.this);                   	 
            	 } 
            }
            String destPath="";
            // Mode 0 is a single rename, so progress jumps straight to full before the rename
            // runs.
            if(storageMode==0)
        	{
        		bytesCopied+=new File(filePath).length();
        		publishProgress("1",String.valueOf(fileSize),String.valueOf(bytesCopied));
                // The destination uses the file name without its extension. A name already in the
                // vault gets a number, e.g. "IMG_1_1", so the rename does not overwrite it.
                destPath=VaultUtils.freeVaultPath(Environment.getExternalStorageDirectory()+"/"+AppConstants.vaultDirName+"/"+AppConstants.vaultMarkerName+"/"+AppConstants.vaultMarkerSuffix, fileName, "");
                result= (new File(filePath)).renameTo(new File(destPath));
        	}
            else if(storageMode==1)
            {  
                // The destination is the saved storage path plus the name without its extension,
                // with no numbering; e.g. "IMG_1.jpg" goes to "<prefExtStoragePath>/IMG_1".
                destPath=preferences.getString(AppConstants.prefExtStoragePath, "")+"/"+fileName;
                // The rename is tried first; File.renameTo fails across file systems, which leads
                // to the copy below.
                result= (new File(filePath)).renameTo(new File(destPath));
                boolean copied=false;
                if(result)
                {
            		bytesCopied+=new File(destPath).length();
            		publishProgress("1",String.valueOf(fileSize),String.valueOf(bytesCopied));
                	
                }
                else
                {
                	// Rename failed, so copy the bytes and delete the source
                	try(InputStream is = new FileInputStream(filePath);
                		OutputStream os = new FileOutputStream(destPath))
                	{
                		// Copies in 1 KB chunks; read returns -1 at the end, which stops the loop.
                		int read=0;
                		byte chunk[]=new byte[1024];
                		while((read=is.read(chunk)) > 0){
                		    os.write(chunk, 0, read);
                		    bytesCopied+=read;
                			long currentTime=System.currentTimeMillis();
                			// The first chunk always publishes because lastPublishTime starts at
                			// 0; after that, each update waits more than 500 ms.
                			if((currentTime-lastPublishTime)>500)
                			{
                				lastPublishTime=currentTime;
                		    publishProgress("1",String.valueOf(fileSize),String.valueOf(bytesCopied));
                			}
                		}
                		is.close();
                		os.close();
                		// copied is set only after both streams close without error, so the tree
                		// fallback below never removes a source whose copy broke off.
                		copied=true;
                		result= (new File(filePath)).delete();
                	}
                	catch(IOException e)
                	{
                		e.printStackTrace();
                	}
                }                
        		// When the copy finished but the source could not be deleted directly, result comes
        		// from deleting the source's name in the tree found above.
        		if(!result && copied && folderDocument!=null)
        		{
        			DocumentFile file= folderDocument.findFile(VaultUtils.getFileName(filePath));
        			if(file!=null)
        				result=file.delete();
        		}
            }
            // Only a finished move is rescanned, so MediaStore drops the old path, and recorded in
            // the database with both its old and new paths under the images folder name.
            if(result)
            {
            VaultUtils.scanMediaFile(Activity_Images_Gallery_Images_Single.this, filePath);
            database.insertHiddenFile(filePath, destPath, folderName, AppConstants.imagesFolderName);
            }
            return result;
		}
		
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			
			
			// The moved path leaves the list that the pager reads here, on the UI thread.
			if(result)
				imagePaths.remove(index);
			// A failed mode 1 move asks for the tree grant, and deletePending false tells
			// deleteCurrentAfterAccess to check the vault copy and record the file. Any other
			// outcome refreshes the pager, including a failed mode 0 move, which removed nothing.
			if(storageMode==1 && !result)
			{
				deletePending=false;
				showWriteAccessTutorial();
			}
			else
			{
				adapter.notifyDataSetChanged();	
			}
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// Leaving when the last image is gone keeps the pager from showing an empty list.
			if(imagePaths.size()==0)
				onBackPressed();
			
		}
		
		@Override
        protected void onPreExecute() {
            progressDialog=new Dialog(Activity_Images_Gallery_Images_Single.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
            progressDialog.setCancelable(false);
            donutProgress=(DonutProgress)progressDialog.findViewById(R.id.donut_progress);
            titleView=(TextView)progressDialog.findViewById(R.id.textViewTitle);
            subTextView=(TextView)progressDialog.findViewById(R.id.textViewSubText);
            numberOfFilesView=(TextView)progressDialog.findViewById(R.id.textViewNumberOfFiles);
            donutProgress.setMax(100);
            // onPreExecute runs on the UI thread before doInBackground, so index and fileSize are
            // set from the shown page before the background work reads them.
            fileSize=new File(imagePaths.get(viewPager.getCurrentItem())).length();
            String sizeText="0 KB/"+VaultUtils.formatByteSize(fileSize);
            subTextView.setText(sizeText);
            numberOfFilesView.setText("1/1");
            donutProgress.setProgress(0);
            progressDialog.show();
            index=viewPager.getCurrentItem();
        }
		
		
         @Override
         protected void onProgressUpdate(String ... values)
         {
             super.onProgressUpdate(values);
             try{
            	 
                 final String totalSize=VaultUtils.formatByteSize(Long.parseLong(values[1]));
                 final String copiedSize=VaultUtils.formatByteSize(Long.parseLong(values[2]));

                 // Gives the percent done, e.g. 512000 bytes copied of 2048000 gives 25. values[0]
                 // is not read. A file size of zero makes this division throw, the catch below
                 // logs it, and the ring stays as it was.
                 final long progress=(Long.parseLong(values[2]))*100/(Long.parseLong(values[1]));                   
                 donutProgress.setProgress((int)progress);
                 subTextView.setText(copiedSize.concat("/").concat(totalSize));
                 numberOfFilesView.setText("1/1");
                             
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
		
	}
    
    public void showWriteAccessTutorial()
  	{
  		// Full-screen dialog whose button opens the system folder picker; the result comes back to
  		// onActivityResult under request code 42.
  		final Dialog dialog = new Dialog(this);
  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);   
  		if(dialog.getWindow() !=null ) {
  		       WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
  		       layoutParams.copyFrom(dialog.getWindow().getAttributes());
  		       layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
  		       layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
  		       dialog.getWindow().setAttributes(layoutParams);
  		}
  		LinearLayout okButton=(LinearLayout)dialog.findViewById(R.id.button1);
  		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks for read and write access to the chosen tree, and for a grant that can be
				// made persistent, which onActivityResult then takes.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
		                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
		                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
		                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		        startActivityForResult(intent, 42);  
		        dialog.dismiss();
			}
		}); 
  		dialog.show();  
  	}
 
   
	private void shareImage()
	{
		ArrayList<String> filePaths=new ArrayList<>();
		// Shares the page recorded by the scroll callback, not viewPager.getCurrentItem().
		filePaths.add(imagePaths.get(position));
		VaultUtils.shareImagePaths(this, filePaths);
	}
	
	/**
	 * Deletes the image on the page shown at the start, behind a progress dialog the user cannot
	 * cancel.
	 */
	private class DeleteImageTask extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog progressDialog;
		int index=0;
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean result=false;
			
			String filePath=imagePaths.get(index);
			
			String fileName=VaultUtils.getFileName(filePath);			
			// Mode 0 deletes the file directly. Otherwise the tree is tried first, and a folder
			// with no tree document falls back to File.delete; if the folder is found but holds no
			// entry with this name, result stays false.
			if(VaultUtils.isExternalStoragePath(Activity_Images_Gallery_Images_Single.this,filePath.substring(0,filePath.lastIndexOf("/")))==0)
			{
				result=new File(filePath).delete();
			}
			else
			{
				DocumentFile folderDocument=VaultUtils.findDocumentFile(filePath.substring(0,filePath.lastIndexOf("/")),Activity_Images_Gallery_Images_Single.this);
				if(folderDocument!=null)
				{
				DocumentFile file= folderDocument.findFile(fileName);
				if(file!=null)
				{
					result=file.delete();
				}
				}
				else
				{
					result=new File(filePath).delete();
				}				
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			if(result==true)
			{
				// The path is rescanned before it is removed, since after the removal the same
				// index holds the next image.
				VaultUtils.scanMediaFile(Activity_Images_Gallery_Images_Single.this, imagePaths.get(index));
				imagePaths.remove(index);
				adapter.notifyDataSetChanged();				
				if(imagePaths.size()==0)
					onBackPressed();
			}
			else
			{
				// Marks a delete as waiting for the grant, so deleteCurrentAfterAccess deletes
				// without checking the vault copy and does not record the file.
				deletePending=true;
				showWriteAccessTutorial();
				Toast.makeText(Activity_Images_Gallery_Images_Single.this,"Unable to delete image",Toast.LENGTH_SHORT).show();	
			}
		}
		
		@Override
		protected void onPreExecute()
		{
        progressDialog=new ProgressDialog(Activity_Images_Gallery_Images_Single.this);
        progressDialog.setTitle("Deleting image");
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        index=viewPager.getCurrentItem();
		}
		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

        // Only the picker result started from showWriteAccessTutorial is handled; a cancelled
        // picker shows nothing.
        if (resultCode == Activity.RESULT_OK && requestCode==42) {
            Uri treeUri = resultData.getData();
            boolean result=false;
            if(treeUri!=null)
            {
            	// Only the read and write bits of the returned flags are kept, since
            	// takePersistableUriPermission takes only those.
            	int takeFlags =resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);                	
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
				 DocumentFile pickedDir =  DocumentFile.fromTreeUri(this, treeUri);
				 if(pickedDir!=null)
				 {
					 // The chosen tree must be the SD card root, which holds an "Android" folder
					 DocumentFile rootDirectory= pickedDir.findFile("Android");
					 if(rootDirectory!=null)
					 {
						 SharedPreferences.Editor editor=preferences.edit();
						 editor.putString(AppConstants.prefExtUriTree, treeUri.toString());
						 editor.apply();
						 // With access saved, the current image's source is deleted through the
						 // document tree, after a failed move only where its vault copy is
						 // complete. On success it is rescanned, recorded with a path under
						 // prefExtStoragePath (after a move) and dropped from the list.
						 result=deleteCurrentAfterAccess();
					 }
				 }				 
            }
            // The toast shows for any false result: no URI, a tree without an "Android" folder, or
            // a delete in deleteCurrentAfterAccess that did not happen.
            if(!result)
            {
				Toast.makeText(this,"Invalid directory choosen, please select Root directory of your SD Card",Toast.LENGTH_LONG).show();
            }            
        }
	}
	
	/**
	 * Deletes the current image's source through the tree. After a failed delete it goes at once;
	 * after a failed move only where its vault copy is complete, and it is then recorded as hidden.
	 * Any exception, such as an empty list with no current item, is caught and returns false.
	 */
	private boolean deleteCurrentAfterAccess()
	{
		boolean result =false;
		try{
			// The item is read when the grant returns, so the image handled is whatever page is
			// showing at that moment.
			String filePath=imagePaths.get(viewPager.getCurrentItem());
			String fileDirectory=filePath.substring(0,filePath.lastIndexOf("/"));

			DocumentFile directoryDocument=VaultUtils.findDocumentFile(fileDirectory, this);
			if(directoryDocument!=null)
			{
				DocumentFile targetFile=directoryDocument.findFile(VaultUtils.getFileName(filePath));
				String fileName=VaultUtils.getFileNameWithoutExtension(filePath);
				// newPath is built the same way as the mode 1 destination in MoveImageTask, so the
				// check below compares the source against that copy.
				String newPath=preferences.getString(AppConstants.prefExtStoragePath, "")+"/"+fileName;
				// After a move, the copy in the vault must be as long as the source before the source goes.
				if(targetFile!=null && (deletePending || new File(newPath).length()==new File(filePath).length()))
				{
					// E.g. a 2048000-byte source with a 2048000-byte copy is deleted, while a
					// partial copy of 1024000 bytes keeps the source.
					result=targetFile.delete();
					if(result)
					{
						VaultUtils.scanMediaFile(this, filePath);
						if(!deletePending)
							database.insertHiddenFile(filePath, newPath, folderName, AppConstants.imagesFolderName);
						// Removing by value drops the first entry equal to filePath, not the entry
						// at an index.
						imagePaths.remove(filePath);
						adapter.notifyDataSetChanged();
					}
				}
				// The viewer closes whenever the list is empty, even if no delete happened here.
				if(imagePaths.size()==0)
					onBackPressed();
			}
			return result;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return result;
		}
	}

	
    
}
