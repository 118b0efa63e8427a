/*
 * Declares the identity service: saving a user's business or social identity, choosing which one
 * is the default, reading it back with or without photo data, and looking up any identity by
 * document id.
 */
package com.bellebex.main.d.identity;

import android.content.Context;

import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.service.callback.Callback;

public interface IdentityDoc extends ServiceContract {

    void saveIdentity(CICommonIdentityData identity, Callback callback);

    /**
     * Marks which of the current user's identity types is the default one that getOwnIdentity
     * reads back.
     */
    void setIdentityType(Context context, CICommonIdentityData.IDENTITY_TYPE identityType);

    CICommonIdentityData getOwnIdentity(Context context);

    CICommonIdentityData getIdentityByDocId(String identityId);

    CICommonIdentityData getOwnIdentityWithPhotos(Context context);

    CIBusinessIdentityData getBusinessIdentity(Context context);

    CISocialIdentityData getSocialIdentity(Context context);

    CICommonIdentityData.IDENTITY_TYPE getIdentityType(Context context);

    /**
     * 注入所需的数据库对象
     */
    void initDatabases(Context contextP);

    void removeIdentity();

}
