// Stand-in for the native image toolkit, which no registry serves: a box blur in plain Java.
package com.google.android.renderscript;

import android.graphics.Bitmap;

public final class Toolkit {

    public static final Toolkit INSTANCE = new Toolkit();

    public Bitmap blur(Bitmap input, int radius) {
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);
        // A box blur clipped at the edges that accepts any radius, unlike the RenderScript
        // Toolkit, whose blur is Gaussian and rejects radii outside 1 to 25.
        pixels = blurLines(blurLines(pixels, width, height, radius, 1, width), height, width, radius, width, 1);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Averages along each of the lines, whose pixels lie step apart and which start lineStep apart. */
    private static int[] blurLines(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        int[] blurred = new int[pixels.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int pixel = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = 0;
                    for (int k = from; k <= to; k++) {
                        sum += (pixels[line * lineStep + k * step] >>> shift) & 0xff;
                    }
                    pixel |= (sum / (to - from + 1)) << shift;
                }
                blurred[line * lineStep + i * step] = pixel;
            }
        }
        return blurred;
    }

}
