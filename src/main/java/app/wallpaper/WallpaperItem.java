/*
 * Holds one grid entry. The four strings are fixed at construction and read through getters, while
 * pinned, mode and showTitle are public fields that callers may change.
 */
package app.wallpaper;

/**
 * One grid entry, from a category list or a favourite's v.json.
 */
public class WallpaperItem {
    /**
     * GridTest builds a pinned item whose image path is a local file rather than a URL.
     */
    public boolean pinned;
    public int mode;
    public boolean showTitle;
    private String name;
    private String imagePath;
    private String path;
    private String size;

    public WallpaperItem(boolean pinned, int v, String name, String imagePath, String path, String size, int mode, boolean showTitle) {
        this.pinned = pinned;
        this.name = name;
        this.imagePath = imagePath;
        this.path = path;
        this.size = size;
        this.mode = mode;
        this.showTitle = showTitle;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }
}
