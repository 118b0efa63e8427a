/*
 * Shows the results of a one-shot Couchbase Lite query in a grid of people cells, with the same
 * layout and text rules as the live people grid but a photo loaded from each document's
 * "bigphotopath". The constructor runs the query once and keeps its enumerator; refresh reruns it
 * only when none is held or the held one reports itself stale. getCount and getItem read from
 * whatever enumerator is held, and refresh calls no notifyDataSetChanged itself, so the grid
 * redraws only when that is called.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.docstore.LuckyDocApi;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.squareup.picasso.Picasso;

public class QueryGridAdapter
        extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    protected Query query;
    private QueryEnumerator enumerator;
    private Picasso imageLoader;
    private LuckyDocApi userResolver;

    public QueryGridAdapter(Context context, Query query)
    {
        this.context = context;
        this.query = query;
        // If the first run fails the enumerator stays null, and getCount reports 0 until a later
        // refresh succeeds.
        try {
            this.enumerator = query.run();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.inflater = LayoutInflater.from(context);

        // Uses the default Picasso instance rather than one from PicassoAgent, so "bigphotopath"
        // is loaded as a plain address.
        this.imageLoader = Picasso.with(context);
        this.userResolver = ((LuckyDocApi)ServiceFactory.create(LuckyDocApi.class));
        this.userResolver.openDatabase(context);
    }

    public void refresh() {
        try {
            if ((this.enumerator == null) || (this.enumerator.isStale())) {
                QueryEnumerator temp = this.query.run();
                // New results replace the old ones unless they compare equal, so an unchanged
                // result keeps the same enumerator object.
                if ((this.enumerator == null) || !this.enumerator.equals(temp))
                    this.enumerator = temp;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount()
    {
        // A null enumerator means no run has succeeded yet, so the grid is empty.
        return this.enumerator != null ? this.enumerator.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return 
                this.enumerator != null ? this.enumerator.getRow(position).getDocument() : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The row's sequence number serves as the item id.
        return this.enumerator.getRow(position).getSequenceNumber();
    }

    @Override
    public View getView(int position, View tpl, ViewGroup grid) {
        GridItemHolder holder;
        if (tpl == null)
        {
            tpl = this.inflater.inflate(R.layout.card_gridview_item, null);
            holder = new GridItemHolder();
            holder.image = ((ImageView)tpl.findViewById(R.id.card_gridview_item_image));
            holder.time = ((TextView)tpl.findViewById(R.id.card_gridview_time));
            holder.name = ((TextView)tpl.findViewById(R.id.card_gridview_item_name));
            holder.firstMessage = ((TextView)tpl.findViewById(R.id.card_gridview_item_message1));
            holder.secondMessage = ((TextView)tpl.findViewById(R.id.card_gridview_item_message2));
            holder.number = ((TextView)tpl.findViewById(R.id.card_gridview_item_number));

            tpl.setTag(holder);
        } else {
            holder = (GridItemHolder)tpl.getTag();
        }

        Document item = (Document)getItem(position);

        // A missing or deleted document leaves the cell with the content of its earlier use.
        if ((item == null) || (item.getCurrentRevision() == null)) {
            return tpl;
        }
        // A document without "bigphotopath" throws on toString.
        String bgImage = item.getProperty("bigphotopath").toString();

        this.imageLoader.load(bgImage).into(holder.image);
        String identitytype = item.getProperty("identitytype").toString();

        // Only BUSINESS and SOCIAL set the texts; other identity types leave the previous ones in
        // place.
        switch (identitytype) {
            case "BUSINESS":
                holder.name.setText(item.getProperty("name").toString());
                holder.firstMessage.setText(item.getProperty("company").toString());
                holder.secondMessage.setText(item.getProperty("industry").toString());
                break;
            case "SOCIAL":
                holder.name.setText(item.getProperty("nickname").toString());
                holder.firstMessage.setText(item.getProperty("slogan").toString());
                holder.secondMessage.setText(item.getProperty("interest").toString());
        }

        String userId = item.getProperty("user_id").toString();
        // The count comes from userResolver by the document's "user_id", whose database the
        // constructor opened.
        holder.number.setText(this.userResolver.getDisplayCount(userId));

        return tpl;
    }

    /**
     * Caches the six views of card_gridview_item on the cell's tag; the time view is looked up but
     * never written by this adapter.
     */
    public class GridItemHolder
    {
        public ImageView image;
        public TextView time;
        public TextView name;
        public TextView firstMessage;
        public TextView secondMessage;
        public TextView number;

        public GridItemHolder()
        {
        }
    }
}
