// Stand-in for ML Kit barcode scanning (on-device native code with no JVM build): reads QR codes
// from the frame's pixels with ZXing.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** A frame's pixels as ARGB, taken from an RGBA_8888 media image; the camera stand-in never rotates. */
public class InputImage {
    private final int width;
    private final int height;
    private final int[] argb;

    private InputImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * plane.getRowStride() + x * plane.getPixelStride();
                int r = buffer.get(at) & 0xff;
                int g = buffer.get(at + 1) & 0xff;
                int b = buffer.get(at + 2) & 0xff;
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return new InputImage(width, height, argb);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getArgb() {
        return argb;
    }
}
