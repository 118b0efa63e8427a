/*
 * Stores and queries "lucky" documents in a Couchbase Lite database, each counting on how many
 * separate days one user has met another. saveLuckyDocument keeps one document per pair of hashed
 * ids. It creates the document with a count of 1, or raises the count when the new timestamp
 * falls, per isSameDay, on a day other than the stored last_time. Three views index these
 * documents: one by meeting_user_id with an optional excluded id, one by meeting_user_id alone and
 * one by meeting_useridmd5. The two getMeetingNum methods run the last two views with a single key
 * and read meetingnum from the first row, or return "0" when nothing matches.
 */
package com.bellebex.main.action;

import com.bellebex.main.Logger;
import com.bellebex.main.dataobject.ZzMeetingData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuckyDocuments {

    private static final String LUCKY_TYPE = "lucky";
    private static final String LUCKY_VIEW = "luckys";
    private static final String LUCKY_BY_USERID_VIEW = "luckys_by_userid";
    private static final String LUCKY_BY_USERID_MD5_VIEW = "luckys_by_userid_md5";
    
    /**
     * Builds a view of lucky documents keyed by meeting_user_id, leaving out those whose
     * meeting_user_id equals excludedUserId; a null excludedUserId keeps them all. The query gets
     * no key filter, so it returns the whole view.
     */
    public static Query queryLuckysExcludingUser (Database database, final String excludedUserId) {
    	com.couchbase.lite.View view = database.getView(LUCKY_VIEW );
    		         Mapper map = new Mapper() {
  					@Override
  					public void map(Map<String, Object> document, Emitter emitter) {
      					if (LUCKY_TYPE.equals(document.get("type")) &&
  					            (excludedUserId == null || (excludedUserId != null && !excludedUserId.equals(document.get("meeting_user_id")))))
      		                    emitter.emit(document.get("meeting_user_id"), document);
  					}
             };
         
         // The map is set on every call, and the version string carries the excluded id. Passing a
         // different id therefore makes Couchbase Lite rebuild the index with the new filter
         // rather than reuse rows built for the old one; a null id gives the version "1:null".
         view.setMap(map, "1:" + excludedUserId);
         Query query = view.createQuery();       
         
         return query;
    }
    
	public static Query queryLuckysByUserId (Database database, final String userid) {
		com.couchbase.lite.View view = database.getView(LUCKY_BY_USERID_VIEW );
		// The map is installed only when the view has none yet. Later calls reuse the indexed
		// rows, which stay valid because this map does not depend on the argument.
		if (view.getMap() == null) {
			         Mapper map = new Mapper() {
							@Override
							public void map(Map<String, Object> document, Emitter emitter) {
			                  if (LUCKY_TYPE.equals(document.get("type")))
			                  emitter.emit(document.get("meeting_user_id"), document);
					}
	         };
	         
	         view.setMap(map, "1");
		}  

		Query query = view.createQuery();
		// A single-element key list returns only rows whose meeting_user_id equals userid; an id
		// with no lucky document yields an empty result.
		List<Object> keysQuery = new ArrayList<Object>();
		keysQuery.add(userid);
		query.setKeys(keysQuery);
		return query;
    }
	
	/**
	 * Same as queryLuckysByUserId but keyed on meeting_useridmd5, for callers that hold only the
	 * hashed id.
	 */
	public static Query queryLuckysByUserIdMd5 (Database database, final String useridmd5) {
		com.couchbase.lite.View view = database.getView(LUCKY_BY_USERID_MD5_VIEW );
		if (view.getMap() == null) {
			         Mapper map = new Mapper() {
							@Override
							public void map(Map<String, Object> document, Emitter emitter) {
			                  if (LUCKY_TYPE.equals(document.get("type")))
			                  emitter.emit(document.get("meeting_useridmd5"), document);
					}
	         };
	         
	         view.setMap(map, "1");
		}  

		Query query = view.createQuery();
		List<Object> keysQuery = new ArrayList<Object>();
		keysQuery.add(useridmd5);
		query.setKeys(keysQuery);
		return query;
    }
		
	public static Document saveLuckyDocument(Database database, ZzMeetingData zdata){	
		
		/**
		1, if new one, set meeting num to 1
		2, if no new, check last time:
		If zdata.getCreatetimelong) is in the same day, do nothing
		Else, add meeting num by 1
		**/
		Document document = null;
		// The id joins both hashed ids, so each ordered pair of users has at most one document,
		// and A meeting B is stored apart from B meeting A.
		String docId = "lucky:" + zdata.getUser_id_md5() + ":" + zdata.getMeeting_userid_md5();
		try{
			document = database.getExistingDocument(docId);
			// A meeting on the same day as last_time returns the document unchanged, so repeated
			// meetings within one day count once.
			if(document!=null){
				//find existing document
				Long lastTime = Long.valueOf(document.getProperty("last_time").toString());
				//is the same day?
				if(!isSameDay(lastTime, zdata.getCreatetimelong())){
					//not same day,update
					Map<String, Object> properties = new HashMap<String, Object>();
					// All current properties, including the revision id, are copied, so
					// putProperties writes a new revision on top of the current one.
					properties.putAll(document.getProperties());
					// meetingnum is stored as a string: "3" is parsed, raised to 4 and written
					// back as "4".
					properties.put("meetingnum", Integer.valueOf((Integer.valueOf(document.getProperty("meetingnum").toString())+1)).toString());
					properties.put("last_time", zdata.getCreatetimelong());
					document.putProperties(properties);
					
					Logger.log("MyApp", "updated retrievedDocument = " + document.getProperties());
				}	
			}else{
				//not find and new one 
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("type", LUCKY_TYPE);
				properties.put("createtimedisplaystr", zdata.getCreatetimestr());
				properties.put("createtimelocallongstr", zdata.getCreatetimelong());
				properties.put("createtimeserverlongstr", "0");
				
				properties.put("user_id", zdata.getUser_id());
				properties.put("useridmd5", zdata.getUser_id_md5());
				properties.put("meeting_user_id", zdata.getMeeting_userid());  
				properties.put("meeting_useridmd5", zdata.getMeeting_userid_md5());				
				properties.put("fst_time", zdata.getCreatetimelong());
				properties.put("last_time", zdata.getCreatetimelong());
				properties.put("meetingnum", "1");
				
				UnsavedRevision newRev = database.getDocument(docId).createRevision();
				newRev.setProperties(properties);
				document = newRev.save().getDocument();
			}
			
		}catch (CouchbaseLiteException e) {
			e.printStackTrace();
			Log.e("MyApp", "Cannot update document", e);
			// A failed read or save returns null to the caller.
			document = null;
		}catch (Throwable e){
			
		}
		return document;
	}
	
	/**are the two timestamps (in milliseconds) on the same day?**/
	public static Boolean isSameDay(Long long1, Long long2){
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTimeInMillis(long1);
		cal2.setTimeInMillis(long2);
		return ((cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR)==cal2.get(Calendar.DAY_OF_YEAR)));
	}
	
	/**return How many times we met this user**/
	public static String getMeetingNumByUserId(Database database, String userid){
		Document document = null;
		try{
			
			Query query = queryLuckysByUserId(database, userid);
			QueryEnumerator result = query.run();
	
			    // Only the first row in the query's order is read, so if several documents share a
			    // meeting_user_id, one of them supplies the count.
			    if (result != null && result.getCount() > 0) {
	
			        // Existing user
			        document = result.next().getDocument();
			    }
		}catch(CouchbaseLiteException e){
			e.printStackTrace();
	    }
		
		// Returns "0" when no document matches or the query fails, otherwise the stored string
		// count.
		return (document==null)?String.valueOf(0):document.getProperty("meetingnum").toString();
	}
	
	
	/**
	 * Same lookup as getMeetingNumByUserId, matched on meeting_useridmd5.
	 */
	public static String getMeetingNumByUserIdMd5(Database database, String useridmd5){
		Document document = null;
		try{
			
			Query query = queryLuckysByUserIdMd5(database, useridmd5);
			QueryEnumerator result = query.run();
	
			    if (result != null && result.getCount() > 0) {	
			        // Existing user
			        document = result.next().getDocument();
			    }
		}catch(CouchbaseLiteException e){
			e.printStackTrace();
	    }
		
		return (document==null)?String.valueOf(0):document.getProperty("meetingnum").toString();
	}
	
}
