/*
 * Static helpers for recursive delete, extension stripping and byte totals of a directory tree.
 */
package a;

import java.io.File;

public final class FileUtils {

    /** Deletes a file, or a directory with everything under it. */
    public static void delete(File file) {
        // Children go first, since a non-empty directory can't be deleted; listFiles is null for a
        // plain file, and delete's result is ignored, so failures pass silently.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "a.tar", and a name with no dot comes back
        // unchanged.
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static long directorySize(File directory) {
        long size = 0L;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? directorySize(child) : child.length();
            }
        }
        return size;
    }

}
