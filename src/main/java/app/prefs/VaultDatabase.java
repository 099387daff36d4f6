/*
 * Keeps the vault's records in one SQLite database through SQLiteOpenHelper. It holds alert
 * entries, three folder lists (images, videos, files) with a name and a PIN id each, and a
 * hidden-files table that maps a file's old name to its new name, folder and type. Each method
 * opens the database on its own call. The getters hand back raw Cursors, which the caller must
 * close. Hidden-file rows point to folders by folder name and type text, not by row id. So a
 * folder rename has to be followed by renameHiddenFile with the old name, or those files stop
 * showing up in the folder.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VaultDatabase extends SQLiteOpenHelper {

    public VaultDatabase(Context context) {
        // Database file name and schema version 2. When an existing install finds a version lower
        // than the one given here, onUpgrade runs.
        super(context, "GalleyVaultDB", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet; IF NOT EXISTS makes a
        // repeated run harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS AlertTable" +
                "(" +
                "AlertColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "AlertAppName VARCHAR, " +
                "AlertDateTime VARCHAR, " +
                "AlertImage VARCHAR" +
                ")");


        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableImages" +
                "(" +
                "FoldersTableImagesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FoldersTableImagesName VARCHAR, " +
                "FoldersTableImagesPINID VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableVideos" +
                "(" +
                "FoldersTableVideosColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FoldersTableVideosName VARCHAR, " +
                "FoldersTableVideosPINID VARCHAR" +
                ")");

        // The same definition is repeated in onUpgrade; the two must stay identical, or new and
        // upgraded installs will differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableFiles" +
                "(" +
                "FoldersTableFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FoldersTableFilesName VARCHAR, " +
                "FoldersTableFilesPINID VARCHAR" +
                ")");

        // Nothing constrains HiddenFilesType; the only link to a folder table is the folder name,
        // plus whatever type text callers agree on.
        db.execSQL("CREATE TABLE IF NOT EXISTS HiddenFilesTableName" +
                "(" +
                "HiddenFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "HiddenFilesOldName VARCHAR, " +
                "HiddenFilesNewName VARCHAR, " +
                "HiddenFilesFolderName VARCHAR, " +
                "HiddenFilesType VARCHAR" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, only adds the files-folder table. For example, a
        // version-1 database gains FoldersTableFiles, and its other tables and rows stay as they
        // were.
        if (newVersion > oldVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS FoldersTableFiles" +
                    "(" +
                    "FoldersTableFilesColumnID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "FoldersTableFilesName VARCHAR, " +
                    "FoldersTableFilesPINID VARCHAR" +
                    ")");
        }
    }

    // alert table
    public void insertAlert(String appName, String dateTime, String imageName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("AlertAppName", appName);
        cv.put("AlertDateTime", dateTime);
        cv.put("AlertImage", imageName);
        // db.insert returns -1 on failure, and that value is dropped here, so a failed insert goes
        // unnoticed.
        db.insert("AlertTable", null, cv);
    }

    public void deleteAlert(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // AlertColumnID is the primary key, so this deletes at most one row; an id that matches
        // nothing deletes nothing.
        db.delete("AlertTable", "AlertColumnID = ? ", new String[]{id});
    }

    public void clearAlerts() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Null where and args remove every row; under AUTOINCREMENT, later ids continue past the
        // largest id used before and are not reused.
        db.delete("AlertTable", null, null);
    }

    public Cursor getAlerts() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Columns come back in creation order: id, app name, date-time, image. The caller owns the
        // cursor and must close it.
        return db.rawQuery("select * from AlertTable", null);
    }

    //image folder table
    public void insertImageFolder(String folderName, String pinID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableImagesName", folderName);
        cv.put("FoldersTableImagesPINID", pinID);
        // No unique constraint exists on the name, so the same name can be stored twice;
        // hasImageFolder is the check this class offers.
        db.insert("FoldersTableImages", null, cv);
    }

    public Cursor getImageFolders() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableImages", null);
    }

    //video folder table
    public void insertVideoFolder(String folderName, String pinID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableVideosName", folderName);
        cv.put("FoldersTableVideosPINID", pinID);
        db.insert("FoldersTableVideos", null, cv);
    }

    public Cursor getVideoFolders() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableVideos", null);
    }

    //file folder table
    public void insertFileFolder(String folderName, String pinID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableFilesName", folderName);
        cv.put("FoldersTableFilesPINID", pinID);
        db.insert("FoldersTableFiles", null, cv);
    }

    public Cursor getFileFolders() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from FoldersTableFiles", null);
    }

    //hidden file table
    public void insertHiddenFile(String oldName, String newName, String folderName, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("HiddenFilesOldName", oldName);
        cv.put("HiddenFilesNewName", newName);
        cv.put("HiddenFilesFolderName", folderName);
        cv.put("HiddenFilesType", type);
        db.insert("HiddenFilesTableName", null, cv);
    }

    public Cursor getHiddenFilesInFolder(String folderName, String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Both values must match exactly. String.valueOf turns a null argument into the text
        // "null", so a null type matches only rows whose type is literally "null".
        return db.rawQuery("select * from HiddenFilesTableName where HiddenFilesType = ? and HiddenFilesFolderName = ?",
                new String[]{String.valueOf(type), String.valueOf(folderName)});
    }

    public Cursor getHiddenFiles() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from HiddenFilesTableName", null);
    }

    /**
     * Matches by the stored new name, so every row carrying that name is removed, not just one.
     */
    public void deleteHiddenFile(String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("HiddenFilesTableName", "HiddenFilesNewName = ? ", new String[]{newName});
    }

    //folder jobs
    public boolean hasImageFolder(String folderName) {
        // Returns true only when a row matches and its stored name is not empty. When no row
        // matches or the query throws, name stays "" and the result is false. The = comparison is
        // case-sensitive by default, so "Trip" does not find "trip".
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String name = "";
        try {
            String query = "select FoldersTableImagesName from FoldersTableImages where FoldersTableImagesName=?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(folderName)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            } else {
                name = "";
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (name.equals(""))
            return false;
        else
            return true;
    }

    /**
     * Changes only the folder row found by its id; hidden-file rows still carry the old name until
     * renameHiddenFile is called.
     */
    public void renameImageFolder(String folderID, String newFolderName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableImagesName", newFolderName);
        db.update("FoldersTableImages", cv, "FoldersTableImagesColumnID = ? ", new String[]{folderID});
    }

    /**
     * Removes the folder row alone; hidden-file rows naming this folder stay in
     * HiddenFilesTableName.
     */
    public void deleteImageFolder(String folderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableImages", "FoldersTableImagesColumnID = ? ", new String[]{folderID});
    }

    public void renameVideoFolder(String folderID, String newFolderName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableVideosName", newFolderName);
        db.update("FoldersTableVideos", cv, "FoldersTableVideosColumnID = ? ", new String[]{folderID});
    }

    public void deleteVideoFolder(String folderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableVideos", "FoldersTableVideosColumnID = ? ", new String[]{folderID});
    }

    /**
     * Same lookup as hasImageFolder, run against the videos table: true only for a non-empty name
     * that matches exactly.
     */
    public boolean hasVideoFolder(String folderName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String name = "";
        try {
            String query = "select FoldersTableVideosName from FoldersTableVideos where FoldersTableVideosName=?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(folderName)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            } else {
                name = "";
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (name.equals(""))
            return false;
        else
            return true;
    }

    public void renameFileFolder(String folderID, String newFolderName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FoldersTableFilesName", newFolderName);
        db.update("FoldersTableFiles", cv, "FoldersTableFilesColumnID = ? ", new String[]{folderID});
    }

    public void deleteFileFolder(String folderID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FoldersTableFiles", "FoldersTableFilesColumnID = ? ", new String[]{folderID});
    }

    /**
     * Same lookup as hasImageFolder, run against the files table.
     */
    public boolean hasFileFolder(String folderName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String name = "";
        try {
            String query = "select FoldersTableFilesName from FoldersTableFiles where FoldersTableFilesName=?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(folderName)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            } else {
                name = "";
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (name.equals(""))
            return false;
        else
            return true;
    }

    /**
     * Moves every hidden-file row of this type from the old folder name to the new one. The type
     * keeps two folders with the same name in different tables apart; for example, renaming an
     * image folder "A" to "B" leaves the rows of a video folder "A" alone.
     */
    public void renameHiddenFile(String oldFolderName, String newFolderName, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("HiddenFilesFolderName", newFolderName);
        db.update("HiddenFilesTableName", cv, "HiddenFilesFolderName = ? AND HiddenFilesType = ?", new String[]{oldFolderName, type});
    }
}
