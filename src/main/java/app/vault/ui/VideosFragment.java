/*
 * Specialises FilesFragment for the video folders. The constructor sets the fields the base class
 * reads (folder type, table name, item label and the screen that lists a folder's files), so they
 * are in place before any lifecycle method runs. Each override sends one folder operation to the
 * matching video method of database.
 */
package app.vault.ui;

import android.database.Cursor;

import com.dev.mediavault.R;
import com.dev.mediavault.vault.videos.Activity_Videos_Hidden;

import app.prefs.AppConstants;

/**
 * The Videos tab: FilesFragment's folder list over the video folders. A folder opens
 * Activity_Videos_Hidden.
 */
public class VideosFragment extends FilesFragment {

    public VideosFragment() {
        type = AppConstants.videosFolderName;
        table = "FoldersTableVideos";
        itemsText = R.string.strVideos;
        hiddenItemsScreen = Activity_Videos_Hidden.class;
    }

    @Override
    Cursor getFolders() {
        return database.getVideoFolders();
    }

    @Override
    boolean hasFolder(String folderName) {
        return database.hasVideoFolder(folderName);
    }

    @Override
    void insertFolder(String folderName, String pinID) {
        database.insertVideoFolder(folderName, pinID);
    }

    @Override
    void renameFolder(String folderID, String newFolderName) {
        database.renameVideoFolder(folderID, newFolderName);
    }

    @Override
    void deleteFolder(String folderID) {
        database.deleteVideoFolder(folderID);
    }
}
