/*
 * Loads bitmaps from file paths into ImageViews off the main thread, through one process-wide
 * instance with an in-memory cache of soft references keyed by path. displayImage sets a
 * placeholder and a path tag on the view. It serves a live cached bitmap at once; otherwise a
 * thread decodes the file, caches the result and posts it back through the handler.
 * decodeSampledBitmap shrinks large images by a power-of-two sample size, bounded by a 256x256 box
 * or by the screen size.
 */
package com.bellebex.picture.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bellebex.main.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Returns the shared loader, building it from the given context on the first call and ignoring
     * the context on later calls.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                instance = new ImageLoader(context);
                return instance;
            }
        } else
            return instance;
    }

    /**
     * Bound to the looper of the thread that constructs the loader, so decoded bitmaps are applied
     * to views on that thread.
     */
    public Handler handler = new Handler();

    private static final int THUMB_WIDTH = 256;
    private static final int THUMB_HEIGHT = 256;
    private int screenWidth;
    private int screenHeight;

    public final String tag = getClass().getSimpleName();

    /**
     * Soft references let the runtime reclaim bitmaps under memory pressure, and a cleared
     * reference reads as a miss. The map is locked on itself because loader threads write to it.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

    private Context context;

    /**
     * Keeps the application context when there is one, so the shared instance does not hold the
     * caller's Activity. It also records the screen size used for full-size decoding.
     */
    public ImageLoader(Context context) {
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        DisplayMetrics dm = new DisplayMetrics();
        dm = this.context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Ignores empty paths and null bitmaps; a later put under the same key replaces the earlier
     * entry.
     */
    public void putBitmap(String imagePath, Bitmap bmp) {
        if ( !TextUtils.isEmpty(imagePath) && bmp != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(imagePath, new SoftReference<>(bmp));
            }
        }
    }

    public void displayImage(ImageView imageView, String sourcePath, String thumbnailPath) {
        displayImage(imageView, sourcePath, thumbnailPath, true);
    }

    public void displayImage(final ImageView imageView, final String sourcePath, final String thumbnailPath, final boolean isThumbnail) {

        if ( TextUtils.isEmpty(sourcePath) && TextUtils.isEmpty(thumbnailPath)) {
            Log.e(tag, "no paths pass in");
            return;
        }
        // Skips all work, including the placeholder, when the view's tag already equals
        // thumbnailPath.
        if (imageView.getTag() != null && imageView.getTag().equals(thumbnailPath))
            return;

        showPlaceholder(imageView);

        final String path;
        String tempPath;
        // With isThumbnail set and a source path present, the source path is loaded; otherwise
        // thumbnailPath is loaded. Example: (null, "/a.jpg", false) picks "/a.jpg".
        if (!TextUtils.isEmpty(sourcePath) && isThumbnail)
            tempPath = sourcePath;
        else if (!TextUtils.isEmpty(thumbnailPath))
            tempPath = thumbnailPath;
        else
            return;

        imageView.setTag(tempPath);
        path = tempPath;


        SoftReference<Bitmap> cachedRef;
        synchronized (bitmapCache) {
            // Thumbnail entries use the path with "256256" appended, so a thumbnail and a
            // screen-sized decode of one file are cached separately.
            cachedRef = bitmapCache.get(isThumbnail ? path + THUMB_WIDTH + THUMB_HEIGHT : path);
        }
        if (cachedRef != null) {
            Bitmap bmp = cachedRef.get();
            if (bmp != null) {
                setBitmapToView(imageView, bmp, path);
                return;
            }
        }

        // load bitmap from path or thumbnailPath
        imageView.setImageBitmap(null);
        // Starts one new thread per request. The whole file is decoded only when path is the
        // source path; otherwise, or if that decode fails, thumbnailPath is sampled down. Any
        // exception leaves bmp null.
        new Thread() {
            Bitmap bmp;
            @Override
            public void run() {
                try {
                    if (path != null && path.equals(sourcePath)){
                        bmp = BitmapFactory.decodeFile(path);
                    }
                    if (bmp == null) {
                        bmp = decodeSampledBitmap(thumbnailPath, isThumbnail);
                    }
                } catch (Exception e) {
                }

                if (bmp != null)
                    putBitmap(isThumbnail ? path + THUMB_WIDTH + THUMB_HEIGHT : path, bmp);

                // Always posts, even when the bitmap is null; setBitmapToView then leaves the view
                // on its placeholder background.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setBitmapToView(imageView, bmp, path);
                    }
                });
            }
        }.start();
    }

    private void setBitmapToView(ImageView imageView, Bitmap bmp, String path) {
        if (imageView != null && bmp != null && path != null) {
            imageView.setImageBitmap(bmp);
            imageView.setTag(path);
        }
    }

    private void showPlaceholder(ImageView imageView) {
        imageView.setBackgroundResource(R.drawable.bg_img);
    }

    /**
     * Reads the bounds first, then raises the shift until both sides fit the limit. For example, a
     * 1000x600 thumbnail: 1000>>1=500 still exceeds 256, while 1000>>2=250 and 600>>2=150 fit, so
     * inSampleSize is 4. Errors opening or reading the file propagate to the caller.
     */
    public Bitmap decodeSampledBitmap(String filePath, boolean isThumbnail) throws IOException {
        BufferedInputStream fStream = null;
        fStream = new BufferedInputStream(new FileInputStream(new File(filePath)));

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight and consumes the stream, so the file is
        // reopened below for the real decode.
        BitmapFactory.decodeStream(fStream, null, options);
        fStream.close();
        int scaleTime = 0;
        Bitmap bitmap;
        if (isThumbnail) {
            while (options.outWidth >> scaleTime > THUMB_WIDTH
                    || options.outHeight >> scaleTime > THUMB_HEIGHT) {
                scaleTime++;
            }
            fStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
            // Decode bitmap with inSampleSize set
            options.inSampleSize = (int) Math.pow(2.0, scaleTime);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(fStream, null, options);
            fStream.close();
            return bitmap;
        } else {
            while (options.outWidth >> scaleTime > screenWidth
                    || options.outHeight >> scaleTime > screenHeight) {
                scaleTime++;
            }
            fStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
            // Decode bitmap with inSampleSize set
            options.inSampleSize = (int) Math.pow(2.0, scaleTime);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(fStream, null, options);
            fStream.close();
            return bitmap;
        }
    }

    public interface ImageLoadCallback {
        void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... obj);
    }
}
