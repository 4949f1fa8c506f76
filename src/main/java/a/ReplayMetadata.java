/*
 * Serializable session record; the tests read the uploaded .dat back with ObjectInputStream and
 * match its width and height to the root view's pixels.
 */
package a;

import java.io.Serializable;

public final class ReplayMetadata implements Serializable {

    public final String appVersion;
    public final int width;
    public final int height;
    public final long syncTimestamp;

    public ReplayMetadata(String appVersion, int width, int height, long syncTimestamp) {
        this.appVersion = appVersion;
        this.width = width;
        this.height = height;
        this.syncTimestamp = syncTimestamp;
    }

}
