/*
 * Grid adapter over a list of item maps plus one trailing add cell. getCount reports one more than
 * the list size, and getView reuses cells through GridItemHolder. Only the trailing cell gets an
 * image, the add drawable, and it is hidden when it falls at position 4, which is when four items
 * are already listed.
 */
package com.bellebex.main.picture;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellebex.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;

    public PhotoGridAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The extra slot is the add cell, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no backing item, so it returns null.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new GridItemHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);

            convertView.setTag(holder);
        }else{
            holder = (GridItemHolder) convertView.getTag();
        }

        // Visibility is reset because a recycled cell may have been the hidden add cell.
        holder.image.setVisibility(View.VISIBLE);
        if(position == items.size()){
            holder.image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_img_add_normal));
            // With four items the add cell sits at position 4 and is hidden, so no more can be
            // added.
            if(position == 4){
                holder.image.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public class GridItemHolder{
        public ImageView image;
    }
}
