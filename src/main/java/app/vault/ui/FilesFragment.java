/*
 * Shows the stored folders for one kind of hidden item as a list and lets the user open, create,
 * rename, move the contents of, or delete each folder. loadFolders reads the folder rows, and each
 * folder's hidden-file rows, from VaultDatabase into the folders list, which folderAdapter draws.
 * Each dialog that changes data calls loadFolders afterwards, and onResume calls it too. The small
 * wrappers getFolders, hasFolder, insertFolder, renameFolder and deleteFolder, with the type,
 * table, itemsText and hiddenItemsScreen fields, hold the folder-kind details the rest of the code
 * reads. onCreateView must run first, since it assigns database, listView and themeColor, which
 * the other methods use.
 */
package app.vault.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.prefs.AppConstants;
import app.prefs.VaultDatabase;
import app.prefs.VaultUtils;

import com.dev.mediavault.R;
import com.dev.mediavault.vault.files.Activity_File_Hidden;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import app.model.Folder;

/**
 * Lists the folders holding the user's hidden files.
 */

public class FilesFragment extends Fragment {
    // The folders of this list: the file folders. VideosFragment lists the video folders through
    // the same code.
    String type = AppConstants.filesFolderName;
    /**
     * Prefix of the folder table's column names; loadFolders builds names such as
     * FoldersTableFilesColumnID and FoldersTableFilesName from it.
     */
    String table = "FoldersTableFiles";
    /**
     * String resource appended after each row's item count.
     */
    int itemsText = R.string.strFiles;
    /**
     * Activity started when a row or its name is tapped; it receives the folder name as the
     * FOLDER_NAME extra.
     */
    Class<?> hiddenItemsScreen = Activity_File_Hidden.class;
    VaultDatabase database;
    private ListView listView;
    /**
     * loadFolders replaces this list rather than clearing it; both adapters read the field on
     * every call, so they see the new list.
     */
    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Draws one row per entry of folders. Each clickable view is tagged with its position, and its
     * listener reads the tag to look up the folder when clicked.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            // A recycled row is reused when given and only a fresh one is inflated; every view
            // below is reset, so no value from the row's earlier position remains.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) requireContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.vault_fragment_files_list_items, parent, false);
            }
            TextView textViewFolderName = rowView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = rowView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = rowView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            imageViewMenu.setColorFilter(ContextCompat.getColor(requireContext(), R.color.textColorGrey));
            ImageView imageViewCoverImage = rowView.findViewById(R.id.imageViewCoverImage);
            imageViewCoverImage.setImageResource(R.drawable.ic_file_folder);
            imageViewCoverImage.setColorFilter(themeColor);
            // The same position goes on the row, the name and the menu icon, so each of the three
            // listeners finds the folder from its own view.
            rowView.setTag(position);
            textViewFolderName.setTag(position);
            imageViewMenu.setTag(position);
            textViewFolderName.setText(folders.get(position).getName());
            // For example, fileCount "5" is shown as "5 " followed by the itemsText text (strFiles here).
            textViewFolderItemCount.setText(folders.get(position).getItemCount().concat(" ").
                    concat(getString(itemsText)));
            textViewFolderName.setText(folders.get(position).getName());

            // The menu gets both id and name: the id is used for rename and delete of the folder
            // row, the name for its hidden-file records.
            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFolderMenu(
                            folders.get((Integer) v.getTag()).getId(),
                            folders.get((Integer) v.getTag()).getName()
                    );
                }
            });
            // Tapping the row or the name opens the same screen for the folder.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireContext(), hiddenItemsScreen);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getName());
                    requireContext().startActivity(intent);
                }
            });
            textViewFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireContext(), hiddenItemsScreen);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getName());
                    requireContext().startActivity(intent);
                }
            });
            return rowView;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read folders directly instead of going through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };
    /**
     * Colour chosen in the settings, set in onCreateView and applied to icons, dialog titles,
     * buttons and the fab.
     */
    private int themeColor;
    private AdView adView;

    /**
     * These five wrappers route the folder-table calls of this class through one place, here the
     * file-folder methods of VaultDatabase.
     */
    Cursor getFolders() {
        return database.getFileFolders();
    }

    boolean hasFolder(String folderName) {
        return database.hasFileFolder(folderName);
    }

    void insertFolder(String folderName, String pinID) {
        database.insertFileFolder(folderName, pinID);
    }

    void renameFolder(String folderID, String newFolderName) {
        database.renameFileFolder(folderID, newFolderName);
    }

    void deleteFolder(String folderID) {
        database.deleteFileFolder(folderID);
    }

    /**
     * Opens the menu for one folder. Before showing it, counts rows to decide which actions apply.
     * With only one folder, delete and move are hidden, since there is no other folder to move
     * into. Move is also hidden when the folder holds no hidden items.
     */
    private void showFolderMenu(final String _folderId, final String _folderName) {
        final Dialog dialogMenu = new Dialog(requireContext());
        dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMenu.setContentView(R.layout.dialog_folder_menu);
        if (dialogMenu.getWindow() != null) {
            dialogMenu.getWindow().setLayout(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
        }
        TextView textViewTitle = dialogMenu.findViewById(R.id.textViewTitle);
        textViewTitle.setText(_folderName);
        textViewTitle.setBackgroundColor(themeColor);
        LinearLayout layRename = dialogMenu.findViewById(R.id.layRename);
        LinearLayout layDelete = dialogMenu.findViewById(R.id.layDelete);
        final LinearLayout layMove = dialogMenu.findViewById(R.id.layMove);

        // Each cursor here is closed right after its count is read.
        Cursor cursor = getFolders();
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        cursor = database.getHiddenFilesInFolder(_folderName, type);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        // Each action opens its follow-up dialog and then dismisses this menu.
        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderNameDialog(_folderId, _folderName);
                dialogMenu.dismiss();
            }
        });
        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFolder(_folderId, _folderName);
                dialogMenu.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoveDialog(_folderName);
                dialogMenu.dismiss();
            }
        });
        dialogMenu.show();
    }

    /**
     * One dialog serves both create and rename. An empty _folderId means create, as the fab passes
     * ("", ""). A non-empty _folderName prefills the field and switches the title to rename.
     */
    private void showFolderNameDialog(final String _folderId, final String _folderName) {
        final Dialog dialogNewFolder = new Dialog(requireContext());
        dialogNewFolder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogNewFolder.setContentView(R.layout.dialog_new_folder);
        if (dialogNewFolder.getWindow() != null) {
            // Asks for the soft keyboard to show when the dialog opens.
            dialogNewFolder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        final EditText editTextFolderName = dialogNewFolder.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = dialogNewFolder.findViewById(R.id.layCancel);
        LinearLayout layCreate = dialogNewFolder.findViewById(R.id.layCreate);
        final TextView textViewTitle = dialogNewFolder.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        TextView textViewCreate = dialogNewFolder.findViewById(R.id.textViewCreate);
        TextView textViewCancel = dialogNewFolder.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        // Prefills the field with the current name, which is empty for create, and puts the cursor
        // at its end.
        editTextFolderName.setText(_folderName);
        editTextFolderName.setSelection(_folderName.length());
        if (!_folderName.equals("")) {
            textViewTitle.setText(getString(R.string.rename));
        }

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNewFolder.dismiss();
            }
        });
        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = editTextFolderName.getText().toString();
                // Checks run in order: blank first, then duplicate. Because hasFolder is also
                // checked when renaming, renaming a folder to its current name is refused as
                // already existing.
                if (folderName.equals("")) {
                    Toast.makeText(requireContext(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (hasFolder(folderName)) {
                    Toast.makeText(requireContext(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                } else {
                    // Create and rename are told apart only by the empty _folderId.
                    if (_folderId.equals("")) {
                        // A new folder row stores the current password preference as its pinID.
                        insertFolder(folderName, VaultUtils.getStringPref(requireContext(), AppConstants.prefPassword, ""));
                    } else {
                        // Hidden-file records are moved from the old name to the new one before
                        // the folder row is renamed, because those records are looked up by folder
                        // name, not by id.
                        database.renameHiddenFile(_folderName, folderName, type);
                        renameFolder(_folderId, folderName);
                    }
                    // The list is reloaded before the dialog closes, so the change shows at once.
                    loadFolders();
                    dialogNewFolder.dismiss();
                }
            }
        });
        dialogNewFolder.show();
    }

    /**
     * Runs on the background thread of DeleteFolderTask. For each hidden file of the folder, the
     * file at the HiddenFilesNewName path is deleted from storage. Its database record is removed
     * only when File.delete returned true, so a file that could not be deleted keeps its record.
     */
    private void deleteFolderFiles(String _folderName) {
        Cursor cursor = database.getHiddenFilesInFolder(_folderName, type);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                    File hiddenFile = new File(filePath);
                    if (hiddenFile.delete()) {
                        database.deleteHiddenFile(filePath);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Asks before deleting; only the positive button starts DeleteFolderTask, and the negative
     * button just closes the dialog.
     */
    private void confirmDeleteFolder(final String _folderId, final String _folderName) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete folder")
                .setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Name first, id second: DeleteFolderTask reads params[0] as the name and
                        // params[1] as the id.
                        String inputParam[] = {_folderName, _folderId};
                        new DeleteFolderTask().execute(inputParam);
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
     * Draws the move targets with the radio button checked only on the row equal to
     * selectedTarget. Both branches set the state, because a recycled row keeps its old check.
     */
    private BaseAdapter moveAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) requireContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }
            final TextView textViewFolderName = rowView.findViewById(R.id.textView6);
            RadioButton radioButton = rowView.findViewById(R.id.radioButton);
            textViewFolderName.setText(moveTargets.get(position));
            if (moveTargets.get(position).equals(selectedTarget)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return rowView;
        }

        @Override
        public int getCount() {
            return moveTargets.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };
    /**
     * Empty means no target has been chosen; the Move button checks for this.
     */
    private String selectedTarget = "";
    private ArrayList<String> moveTargets = new ArrayList<>();

    /**
     * Lists every other folder as a target. Moving reassigns the source folder's hidden-file
     * records to the chosen folder name through renameHiddenFile. The source folder row stays, now
     * empty.
     */
    private void showMoveDialog(final String _folderName) {
        final Dialog dialogMoveTo = new Dialog(requireContext());
        dialogMoveTo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMoveTo.setContentView(R.layout.dialog_move_to);
        ListView folderListView = dialogMoveTo.findViewById(R.id.listView1);
        LinearLayout layCancel = dialogMoveTo.findViewById(R.id.layCancel);
        LinearLayout layMove = dialogMoveTo.findViewById(R.id.layMove);
        TextView textViewTitle = dialogMoveTo.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);

        TextView textViewMove = dialogMoveTo.findViewById(R.id.textViewMove);
        TextView textViewCancel = dialogMoveTo.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        // a selection left over from an earlier dialog must not be reused
        selectedTarget = "";
        // Targets are told apart by name, which works because the name dialog refuses duplicate
        // names.
        moveTargets = new ArrayList<>();
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getName().equals(_folderName)) {
                moveTargets.add(folders.get(i).getName());
            }
        }

        folderListView.setAdapter(moveAdapter);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Tapping a row only records the choice; notifyDataSetChanged redraws the rows so
                // the radio buttons follow it.
                selectedTarget = moveTargets.get(position);
                moveAdapter.notifyDataSetChanged();
            }
        });

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMoveTo.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTarget.equals("")) {
                    Toast.makeText(requireContext(), "Please select a folder first", Toast.LENGTH_SHORT).show();
                } else {
                    // Same call as a rename: every record of the source folder now names the
                    // target folder.
                    database.renameHiddenFile(_folderName, selectedTarget, type);
                    loadFolders();
                    dialogMoveTo.dismiss();
                }
            }
        });
        dialogMoveTo.show();
    }

    /**
     * Rebuilds the list from scratch on every call. Requires database and listView, which are
     * first assigned in onCreateView.
     */
    private void loadFolders() {
        folders = new ArrayList<>();
        Cursor cursor = getFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column names are the table prefix plus a suffix, e.g. FoldersTableFiles plus
                    // Name gives FoldersTableFilesName.
                    String folderId = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(table + "ColumnID")));
                    String folderName = cursor.getString(cursor.getColumnIndexOrThrow(table + "Name"));
                    // One extra query per folder supplies its item count and cover path.
                    Cursor filesCursor = database.getHiddenFilesInFolder(folderName, type);
                    if (filesCursor != null) {
                        // The last row's path becomes the cover path and the row count the item
                        // count; e.g. three rows give Folder(id, name, thirdPath, "3").
                        if (filesCursor.moveToLast()) {
                            String filePath = filesCursor.getString(filesCursor.getColumnIndexOrThrow("HiddenFilesNewName"));
                            String fileCount = String.valueOf(filesCursor.getCount());
                            folders.add(new Folder(folderId, folderName, filePath, fileCount));
                        } else {
                            // A folder with no rows, or whose query returned null, is still
                            // listed, with an empty path and count "0".
                            folders.add(new Folder(folderId, folderName, "", "0"));
                        }
                        filesCursor.close();
                    } else {
                        folders.add(new Folder(folderId, folderName, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The first call attaches folderAdapter; later calls only notify it, since it already
        // reads the new folders list.
        if (listView.getAdapter() == null) {
            listView.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The ad view is made visible only once onAdLoaded fires, so a failed load leaves it as the
     * layout set it.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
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
        // Pause and resume are forwarded to the ad view so it follows the fragment's lifecycle.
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
        // Runs after super, so the list is rebuilt each time onResume runs.
        loadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is inflated and none of the fields below are set.
        if (container == null) {
            return null;
        }
        LinearLayout rootview = (LinearLayout) inflater.inflate(R.layout.vault_fragment_files, container, false);
        database = new VaultDatabase(requireContext());
        listView = rootview.findViewById(R.id.listView1);

        FloatingActionButton fab = rootview.findViewById(R.id.fab);
        // themeColor falls back to colorPrimary when no colour preference is stored; a
        // single-entry ColorStateList applies it as the fab tint.
        themeColor = VaultUtils.getIntPref(requireContext(), AppConstants.prefSelectedAppColor, ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{themeColor}));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id and name open the name dialog in create mode.
                showFolderNameDialog("", "");
            }
        });

        // adView is only assigned when connected and the prefProAppUpgrade value is empty.
        // Otherwise it stays null, hence the null checks in onPause, onResume and onDestroy.
        if (VaultUtils.isNetworkConnected(requireContext())) {
            if (VaultUtils.getStringPref(requireContext(), AppConstants.prefProAppUpgrade, "").equals("")) {
                adView = rootview.findViewById(R.id.adView);
                loadAd();
            }
        }
        return rootview;
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the fragment is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Deletes a folder off the UI thread. onPreExecute shows a progress dialog the user cannot
     * cancel, doInBackground removes the folder's files and then its row, and onPostExecute closes
     * the dialog and reloads the list.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Files are removed by folder name first, while their records still point to it, then
            // the folder row by id.
            deleteFolderFiles(params[0]);
            deleteFolder(params[1]);
            // Always returns true; onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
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
}
