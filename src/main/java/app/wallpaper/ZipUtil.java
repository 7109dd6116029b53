/*
 * Streams a zip archive onto disk entry by entry through one 8 KB buffer. Any IOException from
 * opening, reading or writing reaches the caller.
 */
package app.wallpaper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Extracts every entry of zipFile into destDir, creating folders as needed.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        // Entries arrive in archive order, and a file can come with no folder entries for its
        // parents. For example, "a/b/c" alone must still produce destDir/a/b.
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            int length;
            // read returns -1 at the end of the current entry, not of the archive, so each pass of
            // the outer loop copies exactly one entry.
            while ((length = zis.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
        }
        zis.close();
    }
}
