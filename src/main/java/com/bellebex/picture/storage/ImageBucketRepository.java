/*
 * Reads every external image row with its id, file path and bucket name, sorted by bucket name. It
 * groups the rows into one ImageBucket per name in first-seen order, each with its ImageItems and
 * count. A single process-wide instance keeps the application context and the list. getBuckets
 * queries only on first use or when refresh is true, and otherwise hands back the same list
 * object.
 */
package com.bellebex.picture.storage;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bellebex.picture.model.ImageBucket;
import com.bellebex.picture.model.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The album's pictures from MediaStore, grouped into buckets by BUCKET_DISPLAY_NAME. The buckets
 * are read once and kept until a refresh is asked for.
 */
public class ImageBucketRepository {

    private static ImageBucketRepository instance;

    private final Context context;
    private List<ImageBucket> buckets;

    private ImageBucketRepository(Context context) {
        this.context = context;
    }

    public static synchronized ImageBucketRepository getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived instance holds no activity.
            instance = new ImageBucketRepository(context.getApplicationContext());
        }
        return instance;
    }

    public List<ImageBucket> getBuckets(boolean refresh) {
        if (buckets == null || refresh) {
            buckets = loadBuckets();
        }
        return buckets;
    }

    private List<ImageBucket> loadBuckets() {
        LinkedHashMap<String, ImageBucket> byName = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // A null cursor leaves the map empty and yields an empty list.
        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(2);
                ImageBucket bucket = byName.get(name);
                // LinkedHashMap accepts a null key, so rows without a bucket name share one bucket
                // whose name is null.
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.bucketName = name;
                    bucket.images = new ArrayList<>();
                    byName.put(name, bucket);
                }
                // Column indexes follow the projection: 0 id, 1 path, 2 bucket name.
                ImageItem item = new ImageItem(c.getString(1), null);
                item.imageId = c.getString(0);
                bucket.images.add(item);
                bucket.imageCount++;
            }
            c.close();
        }
        return new ArrayList<>(byName.values());
    }
}
