/*
 * Creates and looks up "profile" documents in a Couchbase Lite database and checks their
 * passwords. Profiles are indexed by user_id through two views; getProfileByUserId and
 * checkProfilePassword both run queryProfileByUserId and use row 0. The two create methods build
 * the same properties and differ only in the document id, and both return an existing document
 * untouched if the id is taken. Passwords are stored as a PBKDF2 hash with a random salt per
 * profile, and checkProfilePassword recomputes that hash from the stored salt to compare.
 */
package com.bellebex.main.action;

import com.bellebex.main.dataobject.ProfileData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import info.calraro.hash.Md5Util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class ProfileDocuments {

    private static final String PROFILE_TYPE = "profile";
    private static final String PROFILES_VIEW = "profiles";
    private static final String PROFILE_BY_ID_VIEW = "profile_by_id";
    
    /**
     * Returns all profile rows keyed by user_id except the one whose user_id equals
     * excludedUserId; null excludes none. Because the id is part of the map version, the index
     * rebuilds whenever the excluded id changes.
     */
    public static Query queryProfilesExcludingUser(Database database, final String excludedUserId) {
    	com.couchbase.lite.View view = database.getView(PROFILES_VIEW );
    		         Mapper map = new Mapper() {
  					@Override
  					public void map(Map<String, Object> document, Emitter emitter) {
      					if (PROFILE_TYPE.equals(document.get("type")) && (excludedUserId == null || (excludedUserId != null && !excludedUserId.equals(document.get("user_id")))))
      		                    emitter.emit(document.get("user_id"), document);
  					}
             };
         
         view.setMap(map, "1:" + excludedUserId);
         Query query = view.createQuery();       
         return query;
    }
    

	public static Query queryProfileByUserId (Database database, final String userid) {
		com.couchbase.lite.View view = database.getView(PROFILE_BY_ID_VIEW );
		// The map is installed only on first use, since it does not depend on userid; the key list
		// then narrows the result to that one user_id.
		if (view.getMap() == null) {
			         Mapper map = new Mapper() {
							@Override
							public void map(Map<String, Object> document, Emitter emitter) {
			                  if (PROFILE_TYPE.equals(document.get("type")))
			                  emitter.emit(document.get("user_id"), document);
					}
	         };
	         
	         view.setMap(map, "1");
		}  

		Query query = view.createQuery();
		List<Object> keysQuery = new ArrayList<Object>();
		keysQuery.add(userid);
		query.setKeys(keysQuery);
		return query;
    }
	
	
	public static Document getProfileByUserId (Database database, final String userid) {
		Document document = null;
		
		try{
			
			Query query = queryProfileByUserId(database, userid);
			QueryEnumerator result = query.run();
	
			    // Null is returned for an unknown user or a failed query.
			    if (result != null && result.getCount() > 0) {
	
			        // Existing user
			        document = result.getRow(0).getDocument();
			    }
		}catch(CouchbaseLiteException e){
			e.printStackTrace();
	    }

		return document;
	}
	
	public static Document createProfileDocument(Database database, ProfileData pdata){
		
		Document document = null;
		// The id is "profile:" plus the MD5 of user_id, so each user maps to one document. When
		// that document already exists it is returned as is, and the given password is not
		// applied.
		Document existdoc = database.getExistingDocument(PROFILE_TYPE+":"+Md5Util.md5(pdata.getUser_id()));
		if(existdoc!=null){
			document=existdoc;
		}
		else {
			// The display string and the millisecond value come from the same Calendar instant, so
			// they describe the same moment.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");							
			Calendar calendar = GregorianCalendar.getInstance();
			String strdatetime = simpleDateFormat.format(calendar.getTime());
			Long createtimelong = calendar.getTimeInMillis();
			
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("type", PROFILE_TYPE);
			properties.put("user_id", pdata.getUser_id());
			properties.put("useridmd5", Md5Util.md5(pdata.getUser_id()));
			// A fresh salt for each profile means two users with the same password get different
			// stored hashes.
			String salt = newSalt();
			properties.put("passwordsalt", salt);
			properties.put("password", hashPassword(pdata.getPassword(), salt));
			properties.put("createtimedisplaystr", strdatetime);
			properties.put("createtimelocallongstr", createtimelong.toString());
			properties.put("createtimeserverlongstr", "0");
			
			document = database.getDocument(PROFILE_TYPE+":"+Md5Util.md5(pdata.getUser_id()));						
			UnsavedRevision rev = document.createRevision();		
			rev.setProperties(properties);	
			// Any failure while saving, checked or not, makes the method return null instead of a
			// document with no saved revision.
			try {
				try {
					rev.save();
				} catch (CouchbaseLiteException e) {
					database.deleteLocalDocument(document.getId());
					document = null;
				}
			}catch (Throwable throwable){
				document = null;
				
			}//end try		
		}
		return document;
		
	}
	
	/**
	 * Same as createProfileDocument but with the caller's document id; user_id and useridmd5 are
	 * still taken from pdata.
	 */
	public static Document createProfileDocumentWithId(Database database, ProfileData pdata, String docid){
		
		Document document = null;
		Document existdoc = database.getExistingDocument(docid);
		if(existdoc!=null){
			document=existdoc;
		}
		else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");							
			Calendar calendar = GregorianCalendar.getInstance();
			String strdatetime = simpleDateFormat.format(calendar.getTime());
			Long createtimelong = calendar.getTimeInMillis();
			
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("type", PROFILE_TYPE);
			properties.put("user_id", pdata.getUser_id());
			properties.put("useridmd5", Md5Util.md5(pdata.getUser_id()));
			String salt = newSalt();
			properties.put("passwordsalt", salt);
			properties.put("password", hashPassword(pdata.getPassword(), salt));
			properties.put("createtimedisplaystr", strdatetime);
			properties.put("createtimelocallongstr", createtimelong.toString());
			properties.put("createtimeserverlongstr", "0");
			
			document = database.getDocument(docid);						
			UnsavedRevision rev = document.createRevision();		
			rev.setProperties(properties);	
			try {
				try {
					rev.save();
				} catch (CouchbaseLiteException e) {
					database.deleteLocalDocument(document.getId());
					document = null;
				}
			}catch (Throwable throwable){
				document = null;
				
			}//end try		
		}
		return document;
		
	}
	
	/**
	 * Returns false when no profile has this user_id, when the query fails, or when the profile
	 * has no passwordsalt.
	 */
	public static Boolean checkProfilePassword(Database database,String userid, String password){
		Document document = null;
		try{			
			Query query = queryProfileByUserId(database, userid);
			QueryEnumerator result = query.run();	
			    if (result != null && result.getCount() > 0) {
			        // Existing user
			        document = result.getRow(0).getDocument();
			    }
		}catch(CouchbaseLiteException e){
					
	    }
		if(document==null){
			return false;
		}else{
			//check password
			String salt = (String) document.getProperty("passwordsalt");
			// The candidate password is hashed with the stored salt and the same parameters used
			// at creation; equal Base64 strings mean the password matches.
			if(salt != null && document.getProperty("password").equals(hashPassword(password, salt))){
				return true;
			}else{
				return false;
			}
		}
	}

	/** A profile keeps this salted PBKDF2 hash of the password, never the password itself. */
	private static String hashPassword(String password, String salt) {
		try {
			// 10000 iterations of HMAC-SHA1 derive a 256-bit key, which is 32 bytes and
			// Base64-encodes to a 44-character string. An unavailable algorithm surfaces as an
			// IllegalStateException.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws 16 bytes from SecureRandom and Base64-encodes them without line breaks into a
	 * 24-character string, which hashPassword decodes back to the same bytes.
	 */
	private static String newSalt() {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.encodeToString(salt, Base64.NO_WRAP);
	}
}
