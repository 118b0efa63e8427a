/*
 * Grid adapter for choosing images. It shows each ImageItem's picture through the shared
 * ImageLoader and marks whether that image is selected. Rows are recycled with a view holder kept
 * in each row's tag. The adapter reads the caller's list directly, so a change to an item's
 * selected flag shows up on the next redraw.
 */
package com.bellebex.picture.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.ImageLoader;

import java.util.List;

/**
 * 图片选择适配器
 *
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Keeps a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ImageViewHolder {
        private ImageView image;
        private ImageView selectedTag;
        private TextView selectedBg;
    }

    private Context context;
    private List<ImageItem> images;

    public ImageAdapter(Context context, List<ImageItem> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty. getItem and getView still assume a non-null list for any
        // position they are given.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_image_list, null);
            holder = new ImageViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.selectedTag = (ImageView) convertView.findViewById(R.id.selected_tag);
            holder.selectedBg = (TextView) convertView.findViewById(R.id.image_selected_bg);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        ImageItem item = images.get(position);
        // Both the thumbnail and the source path are handed to ImageLoader, which decides what to
        // show.
        ImageLoader.getInstance(context).displayImage(holder.image, item.thumbnailPath, item.sourcePath);
        // Both branches set the tag image, its visibility and the background, so a recycled cell
        // never keeps the last item's look. Selected cells show the tag over the selected
        // background. Unselected cells hide the tag and use light gray.
        if (item.selected) {
            holder.selectedTag.setImageDrawable(context.getResources().getDrawable(R.drawable.tag_selected));
            holder.selectedTag.setVisibility(View.VISIBLE);
            holder.selectedBg.setBackgroundResource(R.drawable.image_selected);
        } else {
            holder.selectedTag.setImageDrawable(context.getResources().getDrawable(R.drawable.tag_unselected));
            holder.selectedTag.setVisibility(View.GONE);
            holder.selectedBg.setBackgroundResource(R.color.light_gray);
        }
        return convertView;
    }


}
