/*
 * Produces blurred bitmaps for the player screen from a Bitmap or an image file.
 * getBlurImageFromPath decodes the file and hands it to BlurImage. BlurImage shrinks the image,
 * runs boxBlur over rows and then columns through two int arrays, and copies the result into a new
 * ARGB_8888 bitmap.
 */
package com.priritix.deepspace.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Blurred backgrounds for the player screen. A stand-in: a plain Java blur, the bitmap is scaled
 * down first and then box blurred (one horizontal and one vertical pass, twice).
 * The result is small; the ImageView scales it up, which smooths it further.
 */
public class Processor {

    /**
     * Each side shrinks by this factor, so 1080x1920 becomes 135x240 and the blur works on 1/64 of
     * the pixels.
     */
    private static final int SCALE = 8;
    /**
     * Each output averages its own pixel with RADIUS neighbours on each side, a window of 9.
     */
    private static final int RADIUS = 4;
    /**
     * Repeating the box pass brings the result closer to a Gaussian blur.
     */
    private static final int PASSES = 2;

    /**
     * @return the blurred copy, or null when bitmap is null. The source bitmap is left as it is
     * (it may be held by the image loader's cache).
     */
    public static Bitmap BlurImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Math.max keeps each side at least 1, so a 5x100 image becomes 1x12 instead of failing on
        // a zero size.
        int width = Math.max(1, bitmap.getWidth() / SCALE);
        int height = Math.max(1, bitmap.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows go from pixels into buffer and columns from buffer back into pixels. After each
        // pass the result is in pixels again, and that is the array setPixels reads.
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, buffer, height, width, width, 1); // 横向：每行
            boxBlur(buffer, pixels, width, height, 1, width); // 纵向：每列
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * @param path a plain file path (no "file://")
     * @return the blurred image, or null when the file is missing or cannot be decoded
     */
    public static Bitmap getBlurImageFromPath(Context context, String path) {
        // A null path or a missing file gives null before any decoding. A file that cannot be
        // decoded makes decodeFile return null, and BlurImage hands that null back.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return BlurImage(context, BitmapFactory.decodeFile(path));
    }

    /**
     * Blurs every line of src into dst. A line has length pixels, step apart; lines start
     * lineStep apart. Edge pixels are repeated past the ends.
     */
    private static void boxBlur(int[] src, int[] dst, int lines, int length, int lineStep, int step) {
        int window = RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int c = src[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha in 0-255 even though the int is negative whenever
                // alpha is above 127.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Writes the window's average, rounded down by integer division. It then slides
                // the window one step by taking out the pixel at i-RADIUS and adding the one at
                // i+RADIUS+1, so each output costs the same work whatever the radius.
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int out = src[start + clamp(i - RADIUS, length) * step];
                int in = src[start + clamp(i + RADIUS + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Repeats the edge pixels: indices below 0 map to 0, and indices at or past the end map to the
     * last one.
     */
    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
