/*
 * The nested ImageBlur runs a separable box blur: the first pass averages along rows into a second
 * array, and the second pass averages that along columns back into the first array. The result
 * becomes a new bitmap, and the given bitmap is only read.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Day-total downloads go through ClingNetWorkService.doDayTotalDataDownload (see
 * HelaDataRequest.downloadDayTotalData); this class keeps the blur the sleep reminder pages put
 * behind their pickers.
 */
public class DayDataDownloader {

    public static class ImageBlur {

        /**
         * A box blur of the given radius, run across the rows and then down the columns; null
         * for a null bitmap.
         */
        public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] rows = new int[pixels.length];
            // Row pass: each of the height lines is width pixels long, neighbours are 1 apart and
            // lines start width apart.
            blurPass(pixels, rows, width, height, 1, width, radius);
            // Column pass: each of the width lines is height pixels long, neighbours are width
            // apart and lines start 1 apart. The row results are read and written back over the
            // original pixels.
            blurPass(rows, pixels, height, width, width, 1, radius);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        // averages each pixel with its neighbours up to radius along a line (step apart), for
        // lines lineStep apart
        private static void blurPass(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
            for (int line = 0; line < lines; line++) {
                int base = line * lineStep;
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    // The window is clipped at the edges, so edge pixels average fewer values;
                    // with radius 2, pixel 0 averages pixels 0 to 2, a count of 3. With radius 0
                    // each pixel is copied unchanged.
                    for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                        int c = src[base + j * step];
                        // The unsigned shift stops the alpha byte's top bit from spreading when it
                        // is set.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        count++;
                    }
                    // Each channel's average is truncated and stays within 0 to 255, so it fits
                    // back in its own byte.
                    dst[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
                }
            }
        }
    }
}
