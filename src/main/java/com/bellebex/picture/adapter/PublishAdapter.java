/*
 * Grid adapter for the images attached to a post. It can be reordered by dragging through
 * SortableBaseAdapter's moveItem and hidden-position hooks. The grid holds the images followed by
 * one add-button cell, and that cell is left out once four images are present. During a drag, the
 * cell at hiddenPosition is drawn invisible so the dragged copy stands in for it. Each reorder
 * changes the caller's list in place and then redraws.
 */
package com.bellebex.picture.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.sortable.adapter.SortableBaseAdapter;
import com.bellebex.main.R;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PublishAdapter extends SortableBaseAdapter {
    private List<ImageItem> items = new ArrayList<ImageItem>();
    /**
     * This is the cell drawn invisible during a drag; INVALID_POSITION means no cell is hidden.
     */
    private int hiddenPosition = AdapterView.INVALID_POSITION;
    private int limit = 0;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public PublishAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * With null items, the grid shows only the add cell. Two items give 3 cells, and four items
     * give 4 cells with no add cell.
     */
    @Override
    public int getCount() {
        // one extra cell for the add button unless four images are already present
        return (items == null) ? 1 : ((items.size() == 4 || items.size() == 4) ? items.size() : items.size() + 1);
    }

    /**
     * A position inside the list returns its item. A position equal to items.size(), the add cell,
     * returns the last item: with 3 items, position 3 gives index 2. Anything else returns null.
     */
    public ImageItem getItemAt(int position) {
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        if (items != null && position > 0 && position <= items.size()) {
            return items.get(position - 1);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so hidden state and
        // images never carry over between positions.
        View view = View.inflate(context, R.layout.item_publish, null);
        ImageView iv_image = (ImageView) view.findViewById(R.id.item_grid_image);

        TextView mDefalt = (TextView) view.findViewById(R.id.tv_is_default);
        mDefalt.setVisibility(View.GONE);
        if (isAddPosition(position)) {
            iv_image.setImageResource(R.drawable.btn_add_pic);
            iv_image.setBackgroundResource(R.color.white);
        } else {
            ImageItem item = items.get(position);
            ImageLoader.getInstance(context).displayImage(iv_image, item.thumbnailPath, item.sourcePath);
        }
        if (hiddenPosition == position) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private boolean isAddPosition(int position) {
        // The add cell is the one just past the last image. With four images, getCount stops at 4,
        // so no drawn cell matches.
        return position == (items == null ? 0 : items.size());
    }

    @Override
    public void moveItem(int oldPosition, int newPosition) {
        Log.e("before", items.toString());
        // Inserting before removing keeps both indexes valid. For example, with [A,B,C,D], a move
        // from 0 to 2 inserts A at 3, giving [A,B,C,A,D], then removes index 0, giving [B,C,A,D].
        // A move from 3 to 1 inserts D at 1, then removes the old copy now at 4.
        if (oldPosition < newPosition) {
            items.add(newPosition + 1, getItemAt(oldPosition));
            items.remove(oldPosition);
        } else if (oldPosition > newPosition) {
            items.add(newPosition, getItemAt(oldPosition));
            items.remove(oldPosition + 1);
        }
        Log.e("after", items.toString());
        // The moved item's new cell stays hidden until clearHiddenPosition is called at the end of
        // the drag.
        hiddenPosition = newPosition;
        notifyDataSetChanged();
    }

    @Override
    public void setHiddenPosition(int hiddenPosition) {
        this.hiddenPosition = hiddenPosition;
        notifyDataSetChanged();
    }

    @Override
    public void clearHiddenPosition() {
        hiddenPosition = AdapterView.INVALID_POSITION;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.e("mDataList", items.toString());
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void clearItems() {
        // Any exception, such as from a null list, is ignored, and the grid is then not refreshed.
        try {
            items.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
}
