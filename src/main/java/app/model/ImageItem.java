/*
 * Read-only value holder for one hidden-file row, built once from a query's columns. Callers use
 * path to show or open the file where it sits now, and oldPath as the place to move it back to
 * when it is unhidden.
 */
package app.model;

/**
 * One hidden file as read from the HiddenFiles table: path is where the file sits in the vault
 * (HiddenFilesNewName) and oldPath where it came from and goes back to on unhide
 * (HiddenFilesOldName).
 */
public class ImageItem {

    private String id;
    private String displayName;
    private String path;
    private String count;
    private String oldPath;

    public ImageItem(String id, String displayName, String path, String count, String oldPath) {
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.count = count;
        this.oldPath = oldPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public String getOldPath() {
        return oldPath;
    }
}
