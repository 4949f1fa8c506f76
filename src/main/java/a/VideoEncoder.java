/*
 * Fixed preset values, plus a width and height that stay 0 until setSize runs.
 */
package a;

/** One quality preset: bits per second, frames per second and the most pixels on the video's shorter side. */
public final class VideoEncoder {

    public final int bitRate;
    public final int frameRate;
    public final int size;
    public int width;
    public int height;

    public VideoEncoder(int bitRate, int frameRate, int size) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.size = size;
    }

    /** The view's size scaled down, never up, to the preset's shorter side, aspect kept, both even. */
    public void setSize(int viewWidth, int viewHeight) {
        // With size 480, a 1282x720 view scales by 480 / 720. 1282 becomes 854.67, rounds to 855,
        // and & ~1 clears the low bit to give 854; 720 becomes 480.
        float scale = Math.min(1f, (float) size / Math.min(viewWidth, viewHeight));
        this.width = Math.round(viewWidth * scale) & ~1;
        this.height = Math.round(viewHeight * scale) & ~1;
    }

}
