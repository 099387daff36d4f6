/*
 * Read-only value holder for one row of a folder list. Every field is a String, so the item count
 * arrives as ready text, and the thumbnail path may be empty, which a caller loading it has to
 * treat as no picture.
 */
package app.model;

/**
 * One vault folder row: thumbnailPath is the folder's last hidden file ("" when empty) and
 * itemCount the number of its hidden files, as text.
 */
public class Folder {

    private String id;
    private String name;
    private String thumbnailPath;
    private String itemCount;

    public Folder(String id, String name, String thumbnailPath, String itemCount) {
        this.id = id;
        this.name = name;
        this.thumbnailPath = thumbnailPath;
        this.itemCount = itemCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getItemCount() {
        return itemCount;
    }
}
