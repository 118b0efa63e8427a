/*
 * Declares the session contract: lifecycle hooks prepare, release and refresh, username and
 * auto-login preference access through a Context, and lookups for the session token and profile.
 */
package com.bellebex.main.data.business;

import android.content.Context;

import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.dataobject.ProfileData;

/**
 * Authentication management interface
 */

public interface UserSessionApi extends ServiceContract {
    public void prepare();
    public void release();
    public void refresh();
    public void saveUsername(Context context, String username);
    public void setAutoLogin(Context context, boolean isAutoLogin);
    public boolean isAutoLogin(Context context);
    public String getUsername(Context context);
    public String getSessionToken(Context context);
    public ProfileData getProfile();
}
