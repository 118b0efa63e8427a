/*
 * List adapter for image albums. Each row shows a cover taken from the album's first image, the
 * album name and its stored image count. Rows are recycled through a view holder kept in each
 * row's tag. The cover is loaded through the shared ImageLoader.
 */
package com.bellebex.picture.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.picture.model.ImageBucket;
import com.bellebex.picture.storage.ImageLoader;

import java.util.List;

/**
 * 图片适配器 负责展示列表Items内容
 *
 */
public class ImageBucketAdapter extends BaseAdapter {

    static class BucketViewHolder {
        private ImageView coverImage;
        private TextView titleText;
        private TextView countText;
    }

    private Context context;
    private List<ImageBucket> buckets;

    public ImageBucketAdapter(Context context, List<ImageBucket> buckets) {
        this.context = context;
        this.buckets = buckets;
    }

    @Override
    public int getCount() {
        // buckets must not be null; unlike ImageAdapter's count, this one has no null check.
        return buckets.size();
    }

    @Override
    public Object getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_bucket_list, null);
            holder = new BucketViewHolder();
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cover);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.countText = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (BucketViewHolder) convertView.getTag();
        }

        ImageBucket bucket = buckets.get(position);
        // The first image of a bucket serves as its cover. A null or empty image list clears the
        // bitmap, so a recycled row doesn't keep another bucket's cover.
        if (bucket.images != null && bucket.images.size() > 0) {
            String thumbnailPath = bucket.images.get(0).thumbnailPath;
            String sourcePath = bucket.images.get(0).sourcePath;
            ImageLoader.getInstance(context).displayImage(holder.coverImage, thumbnailPath, sourcePath);
        } else {
            holder.coverImage.setImageBitmap(null);
        }
        holder.titleText.setText(bucket.bucketName);
        // imageCount is shown as stored, not recounted from images, followed by a fixed suffix.
        holder.countText.setText(bucket.imageCount + "张");
        return convertView;
    }
}
