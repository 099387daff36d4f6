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
import com.dev.mediavault.vault.videos.Activity_Videos_Hidden;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import app.model.Folder;

/**
 * Lists the folders holding the user's hidden videos: FilesFragment's list over the video folders.
 */

public class FilesFragment2 extends Fragment {
    private VaultDatabase database;
    private ListView listView;
    private ArrayList<Folder> folders = new ArrayList<>();
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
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
            rowView.setTag(position);
            textViewFolderName.setTag(position);
            imageViewMenu.setTag(position);
            textViewFolderName.setText(folders.get(position).getName());
            textViewFolderItemCount.setText(folders.get(position).getItemCount().concat(" ").
                    concat(getString(R.string.strVideos)));
            textViewFolderName.setText(folders.get(position).getName());

            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFolderMenu(
                            folders.get((Integer) v.getTag()).getId(),
                            folders.get((Integer) v.getTag()).getName()
                    );
                }
            });
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireContext(), Activity_Videos_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getName());
                    requireContext().startActivity(intent);
                }
            });
            textViewFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireContext(), Activity_Videos_Hidden.class);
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };
    private int themeColor;
    private AdView adView;

    private void showFolderMenu(final String _fileId, final String _folderName) {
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

        Cursor cursor = database.getVideoFolders();
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        cursor = database.getHiddenFilesInFolder(_folderName, AppConstants.videosFolderName);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderNameDialog(_fileId, _folderName);
                dialogMenu.dismiss();
            }
        });
        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFolder(_fileId, _folderName);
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

    private void showFolderNameDialog(final String _fileId, final String _folderName) {
        final Dialog dialogNewFolder = new Dialog(requireContext());
        dialogNewFolder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogNewFolder.setContentView(R.layout.dialog_new_folder);
        if (dialogNewFolder.getWindow() != null) {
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
                if (folderName.equals("")) {
                    Toast.makeText(requireContext(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (database.hasVideoFolder(folderName)) {
                    Toast.makeText(requireContext(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                } else {
                    if (_fileId.equals("")) {
                        database.insertVideoFolder(folderName, VaultUtils.getStringPref(requireContext(), AppConstants.prefPassword, ""));
                    } else {
                        database.renameHiddenFile(_folderName, folderName, AppConstants.videosFolderName);
                        database.renameVideoFolder(_fileId, folderName);
                    }
                    loadFolders();
                    dialogNewFolder.dismiss();
                }
            }
        });
        dialogNewFolder.show();
    }

    private void deleteFolderFiles(String _folderName) {
        Cursor cursor = database.getHiddenFilesInFolder(_folderName, AppConstants.videosFolderName);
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

    private void confirmDeleteFolder(final String _fileId, final String _folderName) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete folder")
                .setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputParam[] = {_folderName, _fileId};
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

    private BaseAdapter moveAdapter = new BaseAdapter() {
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) requireContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }
            final TextView textView6 = rowView.findViewById(R.id.textView6);
            RadioButton radioButton = rowView.findViewById(R.id.radioButton);
            textView6.setText(moveTargets.get(position));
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
    private String selectedTarget = "";
    private ArrayList<String> moveTargets = new ArrayList<>();

    private void showMoveDialog(final String _folderName) {
        final Dialog dialogMoveTo = new Dialog(requireContext());
        dialogMoveTo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMoveTo.setContentView(R.layout.dialog_move_to);
        ListView listView1 = dialogMoveTo.findViewById(R.id.listView1);
        LinearLayout layCancel = dialogMoveTo.findViewById(R.id.layCancel);
        LinearLayout layMove = dialogMoveTo.findViewById(R.id.layMove);
        TextView textViewTitle = dialogMoveTo.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);

        TextView textViewMove = dialogMoveTo.findViewById(R.id.textViewMove);
        TextView textViewCancel = dialogMoveTo.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        selectedTarget = "";
        moveTargets = new ArrayList<>();
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getName().equals(_folderName)) {
                moveTargets.add(folders.get(i).getName());
            }
        }

        listView1.setAdapter(moveAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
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
                    database.renameHiddenFile(_folderName, selectedTarget, AppConstants.videosFolderName);
                    loadFolders();
                    dialogMoveTo.dismiss();
                }
            }
        });
        dialogMoveTo.show();
    }

    private void loadFolders() {
        folders = new ArrayList<>();
        Cursor cursor = database.getVideoFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String fileId = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("FoldersTableVideosColumnID")));
                    String folderName = cursor.getString(cursor.getColumnIndexOrThrow("FoldersTableVideosName"));
                    Cursor cursor2 = database.getHiddenFilesInFolder(folderName, AppConstants.videosFolderName);
                    if (cursor2 != null) {
                        if (cursor2.moveToLast()) {
                            String filePath = cursor2.getString(cursor2.getColumnIndexOrThrow("HiddenFilesNewName"));
                            String fileCount = String.valueOf(cursor2.getCount());
                            folders.add(new Folder(fileId, folderName, filePath, fileCount));
                        } else {
                            folders.add(new Folder(fileId, folderName, "", "0"));
                        }
                        cursor2.close();
                    } else {
                        folders.add(new Folder(fileId, folderName, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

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
        loadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        LinearLayout rootview = (LinearLayout) inflater.inflate(R.layout.vault_fragment_files, container, false);
        database = new VaultDatabase(requireContext());
        listView = rootview.findViewById(R.id.listView1);

        FloatingActionButton fab = rootview.findViewById(R.id.fab);
        themeColor = VaultUtils.getIntPref(requireContext(), AppConstants.prefSelectedAppColor, ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{themeColor}));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderNameDialog("", "");
            }
        });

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
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            deleteFolderFiles(params[0]);
            database.deleteVideoFolder(params[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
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
