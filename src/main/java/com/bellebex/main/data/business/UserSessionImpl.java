/*
 * Implements the session contract by reading and writing Android SharedPreferences through the
 * caller's Context, so it keeps no per-user state of its own. Preference keys come from string
 * resources, and the lifecycle hooks, token lookup and profile lookup carry no logic.
 */
package com.bellebex.main.data.business;

import android.content.Context;

import com.bellebex.main.R;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.dataobject.ProfileData;

/**
 * Authentication and information service
 */

public class UserSessionImpl extends BaseService implements UserSessionApi {
    static boolean autoLoginEnabled=false;


    @Override
    public ProfileData getProfile()
    {
        return null;
    }

    @Override
    public void setAutoLogin(Context context, boolean isAutoLogin){
        // The flag lives in the literal user_settings file rather than the file named by
        // R.string.perfname, and commit writes before returning, unlike the apply used in
        // saveUsername.
        context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getResources().getString(R.string.autologin), isAutoLogin).commit();
    }

    @Override
    public boolean isAutoLogin(Context context){
        // Returns false when the key was never written.
        return context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.autologin), false);
    }

    @Override
    public void prepare()
    {

    }

    @Override
    public void release()
    {

    }

    @Override
    public void refresh()
    {

    }

    @Override
    public String getUsername(Context context)
    {
        // Returns null until saveUsername has stored a value under the same file and key.
        return context.getSharedPreferences(context.getResources().getString(R.string.perfname), Context.MODE_PRIVATE)
                .getString(context.getResources().getString(R.string.username),null);
    }

    @Override
    public String getSessionToken(Context context)
    {
        return null;
    }

    @Override
    public void saveUsername(Context context, String username){
        context.getSharedPreferences(context.getResources().getString(R.string.perfname), Context.MODE_PRIVATE).edit()
                .putString(context.getResources().getString(R.string.username), username).apply();
    }
}
