/*
 * Binds a live query of people documents to grid cells showing a photo, a name and two text lines
 * chosen by identity type, a count and a last-online age. getView reuses each cell's
 * PeopleItemHolder, loads the photo attachment through the PicassoAgent loader over the shared
 * database, and asks userResolver for the count by "user_id". The resolver's database is opened in
 * the constructor, before any getView call uses it.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.docstore.LuckyDocApi;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import info.calraro.hash.TimeAgo;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.GregorianCalendar;

public class PeopleGridAdapter
        extends LiveQueryAdapter
{
    private LayoutInflater inflater;
    private LuckyDocApi userResolver;
    private Picasso imageLoader;
    private Database database;

    public PeopleGridAdapter(Context context, LiveQuery query)
    {
        super(context, query);
        this.inflater = LayoutInflater.from(context);

        this.userResolver = ((LuckyDocApi)ServiceFactory.create(LuckyDocApi.class));
        // Opened once here so getView can call getDisplayCount on every bind.
        this.userResolver.openDatabase(context);

        this.database = CouchbaseManager.getInstance(context).getAllHello();
        this.imageLoader = PicassoAgent.getInstance(context, this.database).getPicasso();
    }

    @Override
    public View getView(int position, View tpl, ViewGroup grid) {
        PeopleItemHolder holder;
        // View lookups happen only on first inflation; recycled cells get their holder back from
        // the tag.
        if (tpl == null)
        {
            tpl = this.inflater.inflate(R.layout.card_gridview_item, null);
            holder = new PeopleItemHolder();
            holder.image = ((ImageView)tpl.findViewById(R.id.card_gridview_item_image));
            holder.time = ((TextView)tpl.findViewById(R.id.card_gridview_time));
            holder.name = ((TextView)tpl.findViewById(R.id.card_gridview_item_name));
            holder.firstMessage = ((TextView)tpl.findViewById(R.id.card_gridview_item_message1));
            holder.secondMessage = ((TextView)tpl.findViewById(R.id.card_gridview_item_message2));
            holder.number = ((TextView)tpl.findViewById(R.id.card_gridview_item_number));

            tpl.setTag(holder);
        } else {
            holder = (PeopleItemHolder)tpl.getTag();
        }

        Document item = (Document)getItem(position);

        // A missing or deleted document leaves the cell showing whatever it held before.
        if ((item == null) || (item.getCurrentRevision() == null)) {
            return tpl;
        }

        String bgImage = "cbl_att://" + item.getId() + "/bigphoto.jpg";

        // Reading from and storing into the memory cache are both turned off, so the photo is
        // fetched again on each bind instead of served from memory.
        this.imageLoader.load(bgImage).memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[] { 
                MemoryPolicy.NO_STORE })
                .into(holder.image);
        String identitytype = item.getProperty("identitytype").toString();
        // Only BUSINESS and SOCIAL set the three texts; any other identitytype keeps the texts
        // from the cell's previous use.
        switch (identitytype)
        {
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
        holder.number.setText(this.userResolver.getDisplayCount(userId));

        Long timeMilli = Long.valueOf(GregorianCalendar.getInstance().getTimeInMillis());
        // String.valueOf turns a missing "onlinets" into the text "null", which makes Long.valueOf
        // throw here, outside the try below.
        String lastOnlinetime = String.valueOf(item.getProperty("onlinets"));
        // The check below shows the age only when the gap exceeds 7200000 ms; a user last seen 3 h
        // ago (10800000 ms) gets an age, one seen 1 h ago does not.
        TimeAgo ago = new TimeAgo(Long.valueOf(lastOnlinetime), timeMilli);

        // Show the last online time only when it is more than two hours ago
        if (timeMilli.longValue() - Long.valueOf(lastOnlinetime).longValue() > 7200000L) try {
                // Shown explicitly because a recycled cell may have been
                // hidden for an earlier row.
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(ago.describe());
            }
            catch (Exception localException)
            {
                // If describe throws, the time view is hidden rather than left with stale text.
                holder.time.setVisibility(View.GONE);
            }
        else {
            holder.time.setVisibility(View.GONE);
        }

        return tpl;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    /**
     * Holds the six views of card_gridview_item on the cell's tag so recycled cells skip
     * findViewById.
     */
    public class PeopleItemHolder {
        public ImageView image;
        public TextView time;
        public TextView name;
        public TextView firstMessage;
        public TextView secondMessage;
        public TextView number;

        public PeopleItemHolder() {
        }
    }
}
