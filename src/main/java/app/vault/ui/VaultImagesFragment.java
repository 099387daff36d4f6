/*
 * Shows the vault's image folders as a grid of square tiles and lets the user open, create,
 * rename, delete or merge them. loadFolders reads folder rows from VaultDatabase into the folders
 * list, taking each folder's last hidden file as its thumbnail and its row count as its item
 * count, and folderAdapter renders that list. The per-tile menu branches into the create/rename
 * dialog, a background delete task or the move dialog, and each of these reloads the grid when it
 * finishes. onCreateView must run first because it sets database, gridView, accentColor and
 * itemSize, which every later call reads. onResume then reloads the folders each time the fragment
 * comes to the foreground.
 */
package app.vault.ui;

import com.google.android.gms.ads.AdListener;
import app.model.Folder;
import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dev.mediavault.R;
import com.dev.mediavault.vault.images.Activity_Images_Hidden;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class VaultImagesFragment extends Fragment {

	/**
	 * Created in onCreateView; every dialog, the delete task and loadFolders query through it, so
	 * none of them may run before the view is built.
	 */
	private VaultDatabase database;

	private GridView gridView;
	/**
	 * Read from preferences in onCreateView (falling back to colorPrimary) and used to tint the
	 * fab and every dialog's title and buttons.
	 */
	private int accentColor;

	/**
	 * Tile width and height in pixels; 100 holds only until onCreateView derives the real size
	 * from the display width.
	 */
	private int itemSize = 100;
	/**
	 * Replaced by a new list on each loadFolders call; both adapters and all click handlers index
	 * into whatever list the field holds at that moment.
	 */
	private ArrayList<Folder> folders = new ArrayList<>();

	/**
	 * getItem and getItemId return placeholders, so selection is never resolved through them;
	 * clicks read the position stored as a view tag instead.
	 */
	private BaseAdapter folderAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return folders.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = ((LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.vault_fragment_images_folder_list_items, parent, false);

			// Setting both sides to itemSize makes each tile a square matching the grid's column
			// width.
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			layoutParams.width = itemSize;
			layoutParams.height = itemSize;

			convertView.setLayoutParams(layoutParams);

			TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
			TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
			ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
			imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			imageView.setImageResource(R.drawable.ic_image_placeholder);

			// The position is stored as a tag on the row, the name label and the menu icon, so
			// listeners read the position from the clicked view; a recycled view gets its new
			// position on each bind.
			convertView.setTag(position);
			textViewFolderName.setTag(position);
			imageViewMenu.setTag(position);

			textViewFolderName.setText(folders.get(position).getName());
			// loadFolders stores the count as text, for example "0" for an empty folder.
			textViewFolderItemCount.setText(folders.get(position).getItemCount());

			try {
				// An empty path is what loadFolders stores for a folder with no hidden files, so
				// the placeholder is shown; otherwise Picasso decodes the file at 256 by 256,
				// centre-cropped, and falls back to the placeholder if loading fails.
				String imagePath = folders.get(position).getThumbnailPath();
				if (!imagePath.equals("")) {
					Picasso.get()
							.load(new File(imagePath))
							.resize(256, 256)
							.error(R.drawable.ic_image_placeholder)
							.centerCrop()
							.into(imageView);
				} else
					imageView.setImageResource(R.drawable.ic_image_placeholder);
			} catch (Exception e) {
				e.printStackTrace();
			}


			String folderName = folders.get(position).getName();
			textViewFolderName.setText(folderName);

			imageViewMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The folder id acts as the key for rename and delete, and the name identifies
					// its hidden files.
					showFolderMenu(folders.get((int) v.getTag()).getId(), folders.get((int) v.getTag()).getName());
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tile and its name label open the same screen, passing the folder name as
					// the FOLDER_NAME extra.
					Intent intent = new Intent(requireContext(), Activity_Images_Hidden.class);
					intent.putExtra("FOLDER_NAME", folders.get((int) v.getTag()).getName());
					requireContext().startActivity(intent);
				}
			});

			textViewFolderName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(requireContext(), Activity_Images_Hidden.class);
					intent.putExtra("FOLDER_NAME", folders.get((int) v.getTag()).getName());
					requireContext().startActivity(intent);
				}
			});


			return convertView;
		}
	};

	/**
	 * Builds the per-folder menu and hides options that cannot apply: delete and move disappear
	 * when exactly one image folder exists, and move also disappears when this folder holds no
	 * hidden files. Each option closes the menu after opening its follow-up dialog.
	 */
	private void showFolderMenu(final String folderKey, final String folderName) {
		final Dialog dialog = new Dialog(requireContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_folder_menu);
		if (dialog.getWindow() != null)
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(folderName);
		textViewTitle.setBackgroundColor(accentColor);

		final LinearLayout layRename = (LinearLayout) dialog.findViewById(R.id.layRename);
		final LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);
		final LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

		// disable delete and move options if folders is only one...
		Cursor cFolders = database.getImageFolders();
		if (cFolders != null) {
			if (cFolders.getCount() == 1) {
				layDelete.setVisibility(View.GONE);
				layMove.setVisibility(View.GONE);
			}
			cFolders.close();
		}

		// if there are no items in a folder, then disable move option..
		Cursor c = database.getHiddenFilesInFolder(folderName, AppConstants.imagesFolderName);
		if (c != null) {
			if (c.getCount() == 0)
				layMove.setVisibility(View.GONE);
			c.close();
		}


		layRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewFolderDialog(folderKey, folderName);
				dialog.dismiss();
			}
		});

		layDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteFolder(folderKey, folderName);
				dialog.dismiss();
			}
		});

		layMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoveDialog(folderName);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Serves both create and rename: an empty folderKey means create (the fab passes two empty
	 * strings), otherwise the folder is renamed. A non-empty folderName switches the title to the
	 * rename string. Blank names and names hasImageFolder reports as existing are rejected with a
	 * toast and the dialog stays open.
	 */
	private void showNewFolderDialog(final String folderKey, final String folderName) {
		final Dialog dialog = new Dialog(requireContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_new_folder);

		if (dialog.getWindow() != null)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		final EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editTextFolderName);
		final LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
		final LinearLayout layCreate = (LinearLayout) dialog.findViewById(R.id.layCreate);

		TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setBackgroundColor(accentColor);
		TextView textViewCreate = dialog.findViewById(R.id.textViewCreate);
		TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
		textViewCreate.setTextColor(accentColor);
		textViewCancel.setTextColor(accentColor);

		editTextFolderName.setText(folderName);
		// Places the cursor after the prefilled name so typing appends to it.
		editTextFolderName.setSelection(folderName.length());

		if (!folderName.equals(""))
			textViewTitle.setText(getString(R.string.rename));

		layCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		layCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String folderNameNew = editTextFolderName.getText().toString();
				if (folderNameNew.equals(""))
					Toast.makeText(requireContext(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
				else if (database.hasImageFolder(folderNameNew))
					Toast.makeText(requireContext(), "Folder name already exists", Toast.LENGTH_SHORT).show();
				else {
					// A new folder is inserted together with the stored password preference value.
					if (folderKey.equals(""))
						database.insertImageFolder(folderNameNew, VaultUtils.getStringPref(requireContext(), AppConstants.prefPassword, ""));
					else {
						// Hidden files are re-pointed from the old folder name to the new one
						// before the folder row itself is renamed, since files are linked to
						// folders by name.
						database.renameHiddenFile(folderName, folderNameNew, AppConstants.imagesFolderName);
						database.renameImageFolder(folderKey, folderNameNew);
					}
					// Reloads before dismissing so the grid shows the new or renamed folder.
					loadFolders();
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Removes each hidden file listed for the folder, using the HiddenFilesNewName column as the
	 * storage path. A database row is deleted only when File.delete succeeds, so a file that could
	 * not be removed stays listed.
	 */
	private void deleteFolderFiles(String folderName) {
		// delete current contents of folder (including the file on storage)..
		Cursor c = database.getHiddenFilesInFolder(folderName, AppConstants.imagesFolderName);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String fileNewName = c.getString(c.getColumnIndexOrThrow("HiddenFilesNewName"));
					File file = new File(fileNewName);
					if (file.delete())
						database.deleteHiddenFile(fileNewName);
				} while (c.moveToNext());
			}
			c.close();
		}

	}

	/**
	 * Deletes a folder off the UI thread. params[0] is the folder name and params[1] the folder
	 * key, in the order confirmDeleteFolder builds them. onPreExecute shows a non-cancelable
	 * progress dialog; doInBackground removes the files and then the folder row; onPostExecute
	 * dismisses the dialog and reloads the grid. The result is always true and is not read.
	 */
	private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			deleteFolderFiles(params[0]);
			database.deleteImageFolder(params[1]);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			loadFolders();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(requireContext());
			progressDialog.setTitle("Deleting");
			progressDialog.setMessage("Please wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	private void confirmDeleteFolder(final String folderKey, final String folderName) {
		new AlertDialog.Builder(requireContext())
				.setTitle("Delete folder")
				.setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
				.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Name first, key second, matching the indexes doInBackground uses.
						String[] params = {folderName, folderKey};
						new DeleteFolderTask().execute(params);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					// Cancelling only closes the dialog; nothing is deleted.
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Masks the screen-size bits of the configuration; only LARGE and XLARGE count as tablet, so
	 * SMALL and NORMAL screens get false.
	 */
	private boolean isTabletLayout(Context context) {
		boolean largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean xlargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		return xlargeScreen || largeScreen;
	}

	/**
	 * Name chosen in the move dialog; an empty string means nothing is chosen yet.
	 */
	private String selectedFolder = "";
	/**
	 * Move targets, rebuilt each time showMoveDialog opens.
	 */
	private ArrayList<String> folderNames = new ArrayList<>();
	private BaseAdapter moveAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return folderNames.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = ((LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_move_to_list_items, parent, false);

			TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textView6);
			RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

			textViewFolderName.setText(folderNames.get(position));

			// The check state is derived from selectedFolder on every bind, so after a tap and
			// notifyDataSetChanged exactly the chosen row shows as checked and recycled rows lose
			// stale checks.
			if (folderNames.get(position).equals(selectedFolder))
				radioButton.setChecked(true);
			else
				radioButton.setChecked(false);

			return convertView;
		}
	};

	/**
	 * Moves every hidden file of folderName into the chosen folder by changing the folder
	 * reference on the files; the source folder stays, now empty. For example, with folders A, B
	 * and C, moving from B lists only A and C.
	 */
	private void showMoveDialog(final String folderName) {
		final Dialog dialog = new Dialog(requireContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_move_to);
		final ListView listView = (ListView) dialog.findViewById(R.id.listView1);
		final LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
		final LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setBackgroundColor(accentColor);

		TextView textViewMove = dialog.findViewById(R.id.textViewMove);
		TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);
		textViewMove.setTextColor(accentColor);
		textViewCancel.setTextColor(accentColor);

		// a selection left over from an earlier dialog must not be reused
		selectedFolder = "";
		folderNames = new ArrayList<>();
		for (int i = 0; i < folders.size(); i++) {
			// to add to the list all folders except the one that is the current one...
			if (!folders.get(i).getName().equals(folderName))
				folderNames.add(folders.get(i).getName());
		}

		listView.setAdapter(moveAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFolder = folderNames.get(position);
				moveAdapter.notifyDataSetChanged();
			}
		});

		layCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		layMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving needs a target; without one the dialog stays open.
				if (selectedFolder.equals(""))
					Toast.makeText(requireContext(), "Please select a folder first", Toast.LENGTH_SHORT).show();
				else {
					// Updates the database through the same rename call used for folder renames,
					// then reloads so both tiles show their new counts and thumbnails.
					database.renameHiddenFile(folderName, selectedFolder, AppConstants.imagesFolderName);
					loadFolders();
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Rebuilds folders from the database. For each folder row it queries that folder's hidden
	 * files: the last row supplies the thumbnail path and the row count the item count, and an
	 * empty or null cursor yields "" and "0". The first call attaches the adapter to the grid;
	 * later calls only notify it, and the adapter picks up the new list because it reads the
	 * field.
	 */
	private void loadFolders() {
		folders = new ArrayList<>();
		Cursor c = database.getImageFolders();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// The integer id is kept as text; it is the folderKey later passed to rename
					// and delete.
					String id = String.valueOf(c.getInt(c.getColumnIndexOrThrow("FoldersTableImagesColumnID")));
					String name = c.getString(c.getColumnIndexOrThrow("FoldersTableImagesName"));
					String thumbnail;
					String albumItemCount;
					Cursor cImages = database.getHiddenFilesInFolder(name, AppConstants.imagesFolderName);
					if (cImages != null) {
						// The last row of the file cursor supplies the tile's thumbnail.
						if (cImages.moveToLast()) {
							thumbnail = cImages.getString(cImages.getColumnIndexOrThrow("HiddenFilesNewName"));
							albumItemCount = String.valueOf(cImages.getCount());
							folders.add(new Folder(id, name, thumbnail, albumItemCount));
						} else
							folders.add(new Folder(id, name, "", "0"));
						// DON'T FORGET TO CLOSE THE CURSOR EVERY TIME YOU OPEN IT!
						cImages.close();
					} else
						folders.add(new Folder(id, name, "", "0"));
				} while (c.moveToNext());
			}
			c.close();
		}

		// The adapter is attached once; afterwards only a refresh is needed.
		if (gridView.getAdapter() == null)
			gridView.setAdapter(folderAdapter);
		else
			folderAdapter.notifyDataSetChanged();

	}

	/**
	 * Assigned only when onCreateView decides to show an ad, so it stays null otherwise and every
	 * lifecycle method checks it first.
	 */
	private AdView adView;

	/**
	 * Requests a banner and makes the view visible only once onAdLoaded fires.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
	}

	@Override
	public void onPause() {
		// Pauses the ad while the fragment is not in the foreground.
		if (adView != null) adView.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		if (adView != null) adView.resume();

		super.onResume();
		// Runs on every resume, including the first one after onCreateView, so the grid reflects
		// the database each time the fragment returns.
		loadFolders();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		// No view is built when there is no container to attach it to.
		if (container == null) {
			return null;
		}
		LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.vault_fragment_images, container, false);

		gridView = (GridView) linearLayout.findViewById(R.id.gridView1);
		FloatingActionButton fab = (FloatingActionButton) linearLayout.findViewById(R.id.fab);

		database = new VaultDatabase(requireContext());

		accentColor = VaultUtils.getIntPref(requireContext(), AppConstants.prefSelectedAppColor, ContextCompat.getColor(requireContext(), R.color.colorPrimary));
		// A single state entry {0} applies the accent colour to every state of the fab.
		fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{accentColor}));

		// WITH A GRID VIEW COLUMN WIDTH CAN BE SET FROM WITHIN JAVA!!!
		int numCol = 2;
		// Tablets get four columns, other screens two.
		if (isTabletLayout(requireContext()))
			numCol = 4;

		// Display width minus numCol + 1 gaps of 10dp, split evenly across the columns. Example:
		// on a 1080 px wide screen where 10dp is 30 px, two columns give (1080 - 3 * 30) / 2 = 495
		// px per tile.
		itemSize = (ApplicationOwnGallery.displaySize.x - (numCol + 1) * ApplicationOwnGallery.dpToPx(10.0F)) / numCol;
		gridView.setColumnWidth(itemSize);


		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the shared dialog in create mode, with an empty key and an empty name.
				showNewFolderDialog("", "");
			}
		});


		// An ad is loaded only when the device is online and the pro-upgrade preference is still
		// empty.
		if (VaultUtils.isNetworkConnected(requireContext()))
			if (VaultUtils.getStringPref(requireContext(), AppConstants.prefProAppUpgrade, "").equals("")) {
				adView = (AdView) linearLayout.findViewById(R.id.adView);
				loadAd();
			}

		return linearLayout;
	}

	@Override
	public void onDestroy() {
		// Releases the ad view's resources before the fragment is destroyed.
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

}
