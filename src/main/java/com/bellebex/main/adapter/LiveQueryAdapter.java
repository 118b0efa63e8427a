/*
 * Base list adapter that mirrors the current result rows of a Couchbase LiveQuery. The constructor
 * subscribes to query changes and starts the query; each change event replaces the rows on the UI
 * thread and notifies the list. Until the first event arrives, the count is zero and getItem
 * returns null. Subclasses supply getView and read each row's document through getItem.
 */
package com.bellebex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;

public class LiveQueryAdapter extends BaseAdapter {
    private Context context;
    private QueryEnumerator rows;
    protected LiveQuery liveQuery;

    public LiveQueryAdapter(Context context, LiveQuery query) {
        this.context = context;
        this.liveQuery = query;
        // Change events can arrive off the main thread, so the new rows are swapped in and the
        // list is notified inside runOnUiThread; this is why the context must be an Activity.
        query.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(final LiveQuery.ChangeEvent event) {
                Activity activity = (Activity) LiveQueryAdapter.this.context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole enumerator is replaced instead of merged, so positions always
                        // refer to the latest result set.
                        rows = event.getRows();
                        notifyDataSetChanged();
                    }
                });
            }
        });
        // The query starts as soon as the adapter is built, so the listener above must already be
        // registered to receive the first result.
        query.start();
    }

    @Override
    public int getCount() {
        // Zero before the first result keeps the list empty instead of reading null rows.
        return rows != null ? rows.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's full Document, not the emitted key or value.
        return rows != null ? rows.getRow(position).getDocument() : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the row's sequence number as the item id; CardListAdapter overrides this with the
        // position.
        return rows.getRow(position).getSequenceNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Stops the query so no further change events reach this adapter.
     */
    public void stopLiveQuery() {
        if (liveQuery != null) {
            liveQuery.stop();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
