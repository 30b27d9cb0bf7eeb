/*
 * Converts a YUV420 semi-planar frame to RGB pixel by pixel, using fixed-point arithmetic, and
 * reduces it to per-channel sums. decodeYUV420SPtoAvg divides these by the pixel count to give
 * mean red, green and blue.
 */
package com.dalnozo.internal;

//----------------------------------------------------------------------------
//
// Decode input yuv buffer to RGB component sums and averages
//
// Enter: data - yuv buffer
// width - source buffer width
// height - source buffer height
// Return: averages and totals for RGB components
//
//----------------------------------------------------------------------------
public abstract class ImageProcessing {
     /**
      * Expects width*height luma bytes followed by interleaved V,U pairs, V first, one pair per
      * 2x2 pixel block; a shorter array throws ArrayIndexOutOfBoundsException.
      */
     private static int[] decodeYUV420SPtoSum(byte[] decodedHRMData, int width, int height) {
        if (decodedHRMData == null) return new int[]{0, 0, 0};
        int frameSize = width * height;
        int sumR = 0, sumG = 0, sumB = 0;
        int yp = 0;

        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows, so rows 2 and 3 both start reading at
            // frameSize + width.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & ((int) decodedHRMData[yp])) - 16;
                if (y < 0) y = 0;
                // A new V,U pair is read on each even column and reused for the odd column after
                // it.
                if ((i & 1) == 0) {
                    v = (0xff & decodedHRMData[uvp++]) - 128;
                    u = (0xff & decodedHRMData[uvp++]) - 128;
                }
                // The coefficients carry 10 fractional bits, so each result is roughly 1024 times
                // the 8-bit channel value.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clamping to 262143, which is 18 bits, makes the shifts below keep the top 8 bits
                // as a 0..255 value.
                if (r < 0) r = 0;
                else if (r > 262143) r = 262143;
                if (g < 0) g = 0;
                else if (g > 262143) g = 262143;
                if (b < 0) b = 0;
                else if (b > 262143) b = 262143;

                // For a luma byte of 235 with both chroma bytes at 128: y = 219, u = v = 0, so r =
                // g = b = 261048, and the masks and shifts give 254 for each channel.
                int ARGB8888 = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                // The packed value is split again, so the sums add plain 0..255 channel values.
                int R = (ARGB8888 >> 16) & 0xff;
                int G = (ARGB8888 >> 8) & 0xff;
                int B = ARGB8888 & 0xff;
                sumR += R;
                sumG += G;
                sumB += B;
            }
        }
        return new int[]{sumR, sumG, sumB};
    }

    public static double[] decodeYUV420SPtoAvg(byte[] data, int width, int height) {
        if (data == null) return new double[]{0, 0, 0};
        double dAvg[] = new double[3];
        int dTotal[] = decodeYUV420SPtoSum(data, width, height);
        // A null array gives zeros, but a zero width or height gives NaN, since the sums are then
        // 0 and 0.0/0.0 is NaN.
        dAvg[0] = (double) dTotal[0] / (double) (width * height);
        dAvg[1] = (double) dTotal[1] / (double) (width * height);
        dAvg[2] = (double) dTotal[2] / (double) (width * height);
        return dAvg;
    }
}
