/*
 * Declares meeting document storage: opening the database with a Context, saving a meeting, and
 * counting a user's meetings as an int or as a display string.
 */
package com.bellebex.main.docstore;

import android.content.Context;

import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.dataobject.ZzMeetingData;

/**
 * Meeting document database interface
 */

public interface LuckyDocApi extends ServiceContract {

    public int getDocCount(String userId);

    public String getDisplayCount(String userId);

    public void saveMeeting(ZzMeetingData meetingData);

    public void openDatabase(Context context);
}
