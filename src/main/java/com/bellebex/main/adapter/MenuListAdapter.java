package com.bellebex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Side-menu adapter over maps holding "title" (required), "icon" (an Integer drawable id) and an
 * optional Integer "msgcount".
 */
public class MenuListAdapter extends BaseAdapter {
    private List<HashMap<String, Object>> items;
    private LayoutInflater inflater;
    private Context context;

    public MenuListAdapter(Context context, List<HashMap<String, Object>> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemHolder holder;

        // Each row view and its holder are created once and found again through the view's tag.
        if (convertView == null) {
            holder = new MenuItemHolder();

            convertView = inflater.inflate(R.layout.menu_listview_item, null);
            holder.title = ((TextView) convertView.findViewById(R.id.menu_listview_item_title));
            holder.subtitle = ((TextView) convertView.findViewById(R.id.menu_listview_item_title2));
            holder.icon = ((ImageView) convertView.findViewById(R.id.menu_listview_item_icon));

            convertView.setTag(holder);
        } else {
            holder = (MenuItemHolder) convertView.getTag();
        }

        String title = items.get(position).get("title").toString();

        // The favorites entry never shows a message count
        if ("收藏夹".equals(title)) {
            // GONE, so the hidden count takes no space.
            holder.subtitle.setVisibility(View.GONE);
        } else {
            Integer displayCount = (Integer) items.get(position).get("msgcount");

            // A missing, zero or negative count hides the badge.
            if ((displayCount == null) || (displayCount.intValue() <= 0))
            {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(displayCount.toString());
            }
        }

        holder.title.setText(title);
        holder.icon.setImageResource(((Integer) items.get(position).get("icon"))
                .intValue());

        return convertView;
    }

    static class MenuItemHolder {
        public TextView subtitle;
        TextView title;
        ImageView icon;
    }
}
