/*
 * Holds a process-wide list of gallery images read from MediaStore, an index of them by source
 * path, and a count of selected items limited by maxConcurrent. toggle looks an item up in the
 * index and flips its selected flag through startItem or stopItem, which keep runningCount in
 * step. getActivePictures filters the list by that flag, and clear resets all of this state.
 */
package com.bellebex.main.picture;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bellebex.picture.model.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PictureLoader {
    private ArrayList<ImageItem> pictures = new ArrayList<ImageItem>();
    private HashMap<String, ImageItem> pictureMap = new HashMap<String, ImageItem>();
    /**
     * Limit checked by hasCapacity; clear sets it to 0, so no item can be selected again until
     * setMaxConcurrent raises it.
     */
    private int maxConcurrent = 4;
    private int runningCount = 0;

    private static final PictureLoader instance = new PictureLoader();

    public static PictureLoader getInstance() {
        return instance;
    }

    public static final int STATE_QUEUED = 1;
    public static final int STATE_STARTED = 2;

    public int toggle(String sourceId) {
        ImageItem downloadEntry = pictureMap.get(sourceId);
        if (!downloadEntry.selected) {
            if (hasCapacity()) {
                startItem(downloadEntry);
                return STATE_STARTED;
            } else {
                return STATE_QUEUED;
            }
        } else {
            stopItem(downloadEntry);
            return STATE_STARTED;
        }
    }

    private void stopItem(ImageItem item) {
        item.selected = false;
        runningCount--;
    }

    private void startItem(ImageItem item) {
        item.selected = true;
        runningCount++;
    }

    public int getRunningCount() {
        return runningCount;
    }

    public boolean hasCapacity() {
        return runningCount < maxConcurrent;
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public void loadPictures(Activity context) {
        Cursor c;
        // Rows are sorted by bucket display name, so the list keeps pictures from the same folder
        // together.
        c = context.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String pathfile = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            String datetime = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            pictures.add(new ImageItem("file://" + pathfile, null));
            c.moveToNext();
        }
        // Indexes the whole list, so a second load appends duplicates to the list while the map
        // keeps the last item for each path.
        for (ImageItem item : pictures) {
            pictureMap.put(item.sourcePath, item);
        }
    }

    /**
     * Replaces only the list; pictureMap, which toggle reads, is left as it was.
     */
    public void setPictures(ArrayList<ImageItem> pictures) {
        this.pictures.clear();
        this.pictures.addAll(pictures);
    }

    public void clear() {
        pictures.clear();
        pictureMap.clear();
        maxConcurrent = 0;
        runningCount = 0;
    }

    /**
     * Returns the live list, so any change the caller makes affects this loader.
     */
    public List<ImageItem> getPictures() {
        return pictures;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public ArrayList<ImageItem> getActivePictures() {
        ArrayList<ImageItem> activePictures = new ArrayList<ImageItem>();
        for (ImageItem item : pictures) {
            if (item.selected) {
                activePictures.add(item);
            }
        }
        return activePictures;
    }
}
