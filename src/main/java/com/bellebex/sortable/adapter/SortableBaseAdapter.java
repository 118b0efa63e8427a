package com.bellebex.sortable.adapter;

import android.widget.BaseAdapter;

/**
 * An adapter whose items can be dragged to another place, the dragged item staying hidden
 * meanwhile.
 */
public abstract class SortableBaseAdapter extends BaseAdapter {

    public abstract void moveItem(int oldPosition, int newPosition);

    public abstract void setHiddenPosition(int hiddenPosition);

    public abstract void clearHiddenPosition();
}
