/*
 * Pairs a file with a long modified time; both fields are public.
 */
package app.wallpaper;

import java.io.File;

class CacheEntry {
    public File file;
    public long modifiedTime;

    public CacheEntry(File file, long modifiedTime) {
        this.file = file;
        this.modifiedTime = modifiedTime;
    }
}
