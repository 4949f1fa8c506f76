/*
 * Immutable holder of one directory and a size in megabytes, both set once by the constructor and
 * never changed.
 */
package a;

import java.io.File;

public final class DirectoryStats {

    public final File oldestDir;
    public final long sizeMb;

    public DirectoryStats(File oldestDir, long sizeMb) {
        this.oldestDir = oldestDir;
        this.sizeMb = sizeMb;
    }

}
