/*
 * Reads and writes identity documents through IdentityStore across two Couchbase Lite databases
 * that initDatabases takes from CouchbaseManager, so that call must come first. Saves write to
 * both databases, iHelloDb first. Lookups of the user's own identity use iHelloDb, keyed by the
 * username from a UserSessionApi built in the constructor, while getIdentityByDocId reads
 * allHelloDb. Each reader maps a document's identitytype to a CIBusinessIdentityData or
 * CISocialIdentityData and copies the type-specific fields; getOwnIdentityWithPhotos also loads
 * two image files and embeds them as Base64 JPEG strings.
 */
package com.bellebex.main.d.identity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bellebex.main.Logger;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.util.Base64;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;

import java.io.ByteArrayOutputStream;

public class IdentityDocImpl extends BaseService implements IdentityDoc {


    public static final String TAG = "IdentityDocImpl";

    /**
     * Set only by initDatabases. Own-identity reads and writes use iHelloDb, getIdentityByDocId
     * uses allHelloDb, and saves write to both.
     */
    private Database allHelloDb;
    private Database iHelloDb;

    private Context context;
    private UserSessionApi identityService;

    public IdentityDocImpl() {
        // The only place identityService is assigned; it is then asked for the username on every
        // own-identity lookup.
        identityService = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
    }

    @Override
    public void saveIdentity(CICommonIdentityData identity, Callback callback) {
        // Stays true unless one of the two store calls throws.
        boolean result = true;
        // Existence is checked in iHelloDb only, and the chosen branch then updates, or saves, in
        // both databases.
        if (IdentityStore.existsIdentity(iHelloDb, identity)) {
            try {
                // iHelloDb is written first, so if the allHelloDb call then throws, the first
                // write is kept but the callback still reports failure.
                IdentityStore.updateIdentity(iHelloDb, identity);
                IdentityStore.updateIdentity(allHelloDb, identity);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        } else {
            try {
                IdentityStore.saveIdentity(iHelloDb, identity, true);
                IdentityStore.saveIdentity(allHelloDb, identity, true);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }
        // Success sends onSuccess then onFinish. Failure sends only onFailure(null) with no
        // onFinish, and neither path sends onStart.
        if (result) {
            callback.onSuccess();
            callback.onFinish();
        } else
            callback.onFailure(null);

    }

    @Override
    public void setIdentityType(Context context, CICommonIdentityData.IDENTITY_TYPE identityType) {
        Log.e("IDENTITY_TYPE", identityType.toString());
        try {
            // The default is set only in iHelloDb, and a store error is printed and swallowed.
            IdentityStore.setDefaultIdentity(iHelloDb, identityService.getUsername(context), identityType);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CICommonIdentityData getOwnIdentity(Context context) {
        CICommonIdentityData identityData = null;
        // Looks up the default identity of the session username in iHelloDb; if there is none,
        // null is returned.
        Document document = IdentityStore.getDefaultByUserId(iHelloDb, identityService.getUsername(context));
        if (document != null) {
            // identitytype is compared with the enum names. A missing property throws
            // NullPointerException at this equals, and a value matching neither type leaves
            // identityData null, so the setIdentityid call after the two checks throws.
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                CIBusinessIdentityData ciBusinessIdentityData = new CIBusinessIdentityData();
                ciBusinessIdentityData.setIdentityid(document.getId());
                ciBusinessIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ciBusinessIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciBusinessIdentityData.setName(document.getProperty("name").toString());
                ciBusinessIdentityData.setCompany(document.getProperty("company").toString());
                ciBusinessIdentityData.setPosition(document.getProperty("position").toString());
                ciBusinessIdentityData.setIndustry(document.getProperty("industry").toString());
                identityData = ciBusinessIdentityData;
            }
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                CISocialIdentityData ciSocialIdentityData = new CISocialIdentityData();
                ciSocialIdentityData.setIdentityid(document.getId());
                ciSocialIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                ciSocialIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciSocialIdentityData.setNickname(document.getProperty("nickname").toString());
                ciSocialIdentityData.setWoorman(document.getProperty("woorman").toString());
                ciSocialIdentityData.setInterest(document.getProperty("interest").toString());
                ciSocialIdentityData.setSlogan(document.getProperty("slogan").toString());
                identityData = ciSocialIdentityData;
            }
            identityData.setIdentityid(document.getId());
        }
        return identityData;
    }

    @Override
    public CICommonIdentityData getOwnIdentityWithPhotos(Context context) {
        CICommonIdentityData identityData = null;
        // Uses the same type mapping as getOwnIdentity, but the identity id is set once after the
        // branches, and the two photo paths are copied from bigphotopath and bigphotopathsmall.
        Document document = IdentityStore.getDefaultByUserId(iHelloDb, identityService.getUsername(context));
        if (document != null) {
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                CIBusinessIdentityData ciBusinessIdentityData = new CIBusinessIdentityData();
                ciBusinessIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ciBusinessIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciBusinessIdentityData.setName(document.getProperty("name").toString());
                ciBusinessIdentityData.setCompany(document.getProperty("company").toString());
                ciBusinessIdentityData.setPosition(document.getProperty("position").toString());
                ciBusinessIdentityData.setIndustry(document.getProperty("industry").toString());
                identityData = ciBusinessIdentityData;
            }
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                CISocialIdentityData ciSocialIdentityData = new CISocialIdentityData();
                ciSocialIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                ciSocialIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciSocialIdentityData.setNickname(document.getProperty("nickname").toString());
                ciSocialIdentityData.setWoorman(document.getProperty("woorman").toString());
                ciSocialIdentityData.setInterest(document.getProperty("interest").toString());
                ciSocialIdentityData.setSlogan(document.getProperty("slogan").toString());
                identityData = ciSocialIdentityData;
            }
            identityData.setIdentityid(document.getId());
            // The paths are cast to String, so a non-string property throws ClassCastException,
            // and a null path makes the replace call below throw.
            identityData.setBigphotorespath((String) document.getProperty("bigphotopath"));
            identityData.setBigphotorespathsmall((String) document.getProperty("bigphotopathsmall"));
            Logger.log(TAG, identityData.getBigphotorespath());
            Bitmap bt = BitmapFactory.decodeFile(identityData.getBigphotorespath().replace("file://", ""));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes the image as JPEG at quality 100 into memory, then as Base64 with flag 0,
            // giving the string stored in bigphotostr.
            bt.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            identityData.setBigphotostr(Base64.encodeToString(baos.toByteArray(), 0));
            Logger.log(TAG, identityData.getBigphotorespathsmall());
            // The small image goes through the same steps with a fresh stream, so its bytes are
            // not appended to the large image's bytes.
            bt = BitmapFactory.decodeFile(identityData.getBigphotorespathsmall().replace("file://", ""));
            baos = new ByteArrayOutputStream();
            bt.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            identityData.setBigphotostrsmall(Base64.encodeToString(baos.toByteArray(), 0));
        }
        return identityData;
    }

    @Override
    public CIBusinessIdentityData getBusinessIdentity(Context context) {
        CIBusinessIdentityData ciBusinessIdentityData = null;
        // A null username returns null without a query, and getUsername is called a second time
        // for the lookup itself.
        if (identityService.getUsername(context) != null) {
            // Looks up by user and an explicit type instead of the default lookup that
            // getOwnIdentity uses.
            Document document = IdentityStore.getByUserIdAndType(iHelloDb, identityService.getUsername(context), CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
            if (document != null) {
                ciBusinessIdentityData = new CIBusinessIdentityData();
                ciBusinessIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ciBusinessIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciBusinessIdentityData.setName(document.getProperty("name").toString());
                ciBusinessIdentityData.setCompany(document.getProperty("company").toString());
                ciBusinessIdentityData.setPosition(document.getProperty("position").toString());
                ciBusinessIdentityData.setIndustry(document.getProperty("industry").toString());
                ciBusinessIdentityData.setIdentityid(document.getId());
            }
        }
        return ciBusinessIdentityData;
    }

    @Override
    public CISocialIdentityData getSocialIdentity(Context context) {
        CISocialIdentityData ciSocialIdentityData = null;
        // Unlike getBusinessIdentity, the username goes to the store without a null check.
        Document document = IdentityStore.getByUserIdAndType(iHelloDb, identityService.getUsername(context), CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
        if (document != null) {
            ciSocialIdentityData = new CISocialIdentityData();
            ciSocialIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
            ciSocialIdentityData.setUser_id(document.getProperty("user_id").toString());
            ciSocialIdentityData.setNickname(document.getProperty("nickname").toString());
            ciSocialIdentityData.setWoorman(document.getProperty("woorman").toString());
            ciSocialIdentityData.setInterest(document.getProperty("interest").toString());
            ciSocialIdentityData.setSlogan(document.getProperty("slogan").toString());
            ciSocialIdentityData.setIdentityid(document.getId());
        }
        return ciSocialIdentityData;
    }

    @Override
    public CICommonIdentityData.IDENTITY_TYPE getIdentityType(Context context) {
        // getOwnIdentity runs twice, so two store lookups happen; null means the user has no
        // default identity.
        return null != getOwnIdentity(context) ? getOwnIdentity(context).getIdentitytype() : null;
    }

    @Override
    public void initDatabases(Context contextP) {
        // Both handles come from one CouchbaseManager instance and must be set before any save or
        // lookup.
        context = contextP;
        iHelloDb = CouchbaseManager.getInstance(context).getiHello();
        allHelloDb = CouchbaseManager.getInstance(context).getAllHello();
    }

    @Override
    public CICommonIdentityData getIdentityByDocId(String identityid) {
        CICommonIdentityData identityData = null;
        // Reads allHelloDb, not iHelloDb, by document id; getExistingDocument gives null for an
        // unknown id, and then null is returned.
        Document document = allHelloDb.getExistingDocument(identityid);
        // A document without identitytype also yields null. A value other than BUSINESS or SOCIAL
        // leaves identityData null, and setIdentityid then throws.
        if (document != null && document.getProperty("identitytype") != null) {
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                CIBusinessIdentityData ciBusinessIdentityData = new CIBusinessIdentityData();
                ciBusinessIdentityData.setIdentityid(document.getId());
                ciBusinessIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ciBusinessIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciBusinessIdentityData.setName(document.getProperty("name").toString());
                ciBusinessIdentityData.setCompany(document.getProperty("company").toString());
                ciBusinessIdentityData.setPosition(document.getProperty("position").toString());
                ciBusinessIdentityData.setIndustry(document.getProperty("industry").toString());
                identityData = ciBusinessIdentityData;
            }
            if (document.getProperty("identitytype").equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                CISocialIdentityData ciSocialIdentityData = new CISocialIdentityData();
                ciSocialIdentityData.setIdentityid(document.getId());
                ciSocialIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                ciSocialIdentityData.setUser_id(document.getProperty("user_id").toString());
                ciSocialIdentityData.setNickname(document.getProperty("nickname").toString());
                ciSocialIdentityData.setWoorman(document.getProperty("woorman").toString());
                ciSocialIdentityData.setInterest(document.getProperty("interest").toString());
                ciSocialIdentityData.setSlogan(document.getProperty("slogan").toString());
                identityData = ciSocialIdentityData;
            }
            identityData.setIdentityid(document.getId());
        }
        return identityData;
    }

    @Override
    public void removeIdentity() {
        try {
            // The only store call is updateOnlineTime for the current profile user in iHelloDb. No
            // document is deleted here, and a store error is printed and swallowed.
            IdentityStore.updateOnlineTime(iHelloDb, MyApp.profileData.getUser_id());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }
}
