/*
 * Decodes images from an InputStream, a file path or a FileDescriptor into bitmaps of a requested
 * size. Each decode makes two passes: the first reads only the bounds, calculateInSampleSize picks
 * a power-of-two downsampling factor, and the second decodes the reduced image. The
 * createThumbnail variants then pass the decoded bitmap to ThumbnailUtils.extractThumbnail, which
 * center-crops it to exactly width by height.
 */
package com.bellebex.main.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailLoader {

    /**
     * The decoded bitmap is at least as large as the request in one dimension, so extractThumbnail
     * center-crops it down to exactly width by height.
     */
    public static Bitmap createThumbnail(InputStream stream, int width, int height) {
        Bitmap bitmap = decodeSampledBitmap(stream, width, height);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return thumbnail;
    }

    public static Bitmap createThumbnail(String path, int width, int height) {
        Bitmap bitmap = decodeSampledBitmap(path, width, height);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return thumbnail;
    }

    public static Bitmap createThumbnail(FileDescriptor descriptor, int width, int height) {
        Bitmap bitmap = decodeSampledBitmap(descriptor, width, height);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return thumbnail;
    }

    public static Bitmap decodeSampledBitmap(InputStream stream, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass consumes the stream, so it is buffered and marked with an unlimited read
        // limit; reset can then rewind to the start, at the cost of buffering everything read in
        // the first pass.
        stream = new BufferedInputStream(stream);
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(stream, null, options);
        // Only the outWidth and outHeight from the bounds pass are used here; no bitmap is built
        // in that pass.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        try {
            // If the stream cannot be rewound, no bitmap is decoded and null is returned.
            stream.reset();
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        return bitmap;
    }

    /**
     * The file is opened twice, once per pass, so no rewinding is needed.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(FileDescriptor descriptor, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        return bitmap;
    }

    // Largest power of two that keeps both halved dimensions above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // If the bounds pass failed, both values are -1 and the factor stays 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Images no larger than the request in either dimension keep factor 1 and decode at full
        // size.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // For a 4000x3000 image and a 200x200 request, the halves are 2000x1500, and the
            // factor doubles to 2, 4 and 8; it stops at 8 because 1500/8 = 187 is not above 200,
            // so the decode is about 500x375.
            for (; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {
            }
        }

        return inSampleSize;
    }
}
