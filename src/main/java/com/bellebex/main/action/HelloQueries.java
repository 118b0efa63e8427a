/*
 * Stores and queries "hello" records in a Couchbase Lite database, each record counting the
 * greetings one user has sent to another. Most query methods register a map function on a named
 * view only when it has none, then return a configured Query for the caller to run; the count,
 * list, check and delete helpers run those queries and read the first row or the row count.
 * saveHello derives one document id per sender and recipient pair, attaches both users' photos
 * from a second database on first save, and raises the stored count on later saves up to a total
 * of 3. Query helpers catch CouchbaseLiteException and return 0, false or a possibly empty list.
 */
package com.bellebex.main.action;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.bellebex.main.dataobject.ZzHelloData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.log.CoreLogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static helpers with no shared mutable state; each view's index is kept by the database
 * itself.
 */
public class HelloQueries {

	/**
	 * Value of the "type" property that marks hello documents; every map function below ignores
	 * documents without it.
	 */
	private static final String helloType = "hello";
	/**
	 * Each view name is bound to one map function below, and the string passed with setMap is that
	 * map's version.
	 */
	private static final String helloAllView = "hellos";
	private static final String helloBySayView = "hellos_by_say";
	private static final String helloByToView = "hellos_by_to";
	private static final String helloByToTimesView = "hellos_by_to_times";
	private static final String helloByEndSmallTsView = "hellos_by_endsmallts";
	private static final String helloByDocIdView = "hellos_by_docid";
	
	
	
	/**
	 * 得到所有人对人添加的hello列表
	 * */
	public static Query queryHellos(Database database, final String excludeUserId) {
		
		View view = database.getView(helloAllView);
		// The map is set on every call; its version carries the excluded user, so the index is rebuilt when that user changes.
			view.setMap(new Mapper() {
				@Override 
				public void map(Map<String, Object> doc, Emitter emitter) {
					if (helloType.equals(doc.get("type"))) {
						if (excludeUserId==null 
								|| (excludeUserId!=null
									&& !excludeUserId.equals(doc.get("sayhello_user_id"))
									&& !excludeUserId.equals(doc.get("helloto_user_id")))) {
							// The creation time is parsed to a Long, so keys sort numerically:
							// with descending order a hello created at 1700 comes before one
							// created at 1500.
							emitter.emit(Long.valueOf(doc.get("createtimelocallongstr").toString()), doc);
						}
					}
				}
			}, "2:" + excludeUserId);
		Query q = view.createQuery();
		q.setDescending(true);
		return q;
		
	}
	
	public static Query queryByDocId(Database database, String helloDocId) {
		View view = database.getView(helloByDocIdView);
		// Installs the map only once per view object; the fixed version "2" keeps the existing
		// index.
		if (view.getMap()==null) {
			view.setMap(new Mapper() {
						@Override 
						public void map(Map<String, Object> doc, Emitter emitter) {
							if (helloType.equals(doc.get("type"))) {
								emitter.emit(doc.get("_id"), doc);
							}
						}
					}, "2");
				}
				Query q = view.createQuery();
				List<Object> keys = new ArrayList<Object>();
				keys.add(helloDocId);
				// Restricting the query to the one key yields at most one row, since document ids
				// are unique.
				q.setKeys(keys);
				return q;
	}
	
	/**
	 * 某人打招呼对象列表    by sayhello_user_id and lastupdatetimelocallongstr
	 * */
	public static Query queryBySay(Database database, final String sayhelloUserId) {
		
		View view = database.getView(helloBySayView);
		if (view.getMap()==null) {
			view.setMap(new Mapper() {
				@Override 
				public void map(Map<String, Object> doc, Emitter emitter) {
					if (helloType.equals(doc.get("type"))) {
						// Compound key [sender id, last update time] groups all of one sender's
						// hellos together, ordered by update time inside the group.
						List<Object> keys = new ArrayList<Object>();
						keys.add(doc.get("sayhello_user_id"));
						keys.add(doc.get("lastupdatetimelocallongstr"));
						emitter.emit(keys, doc);
					}
				}
			}, "10");
		}
		Query q = view.createQuery();
		q.setDescending(true);
		// With descending order the start key is the upper bound: in view collation an object
		// sorts after strings and numbers, so [id, {}] is above every [id, time], and the shorter
		// [id] is below them, e.g. ["u1", "120"] lies between ["u1"] and ["u1", {}].
		List<Object> startKeys = new ArrayList<Object>();
		startKeys.add(sayhelloUserId);
		startKeys.add(new HashMap<String,Object>());
		List<Object> endKeys = new ArrayList<Object>();
		endKeys.add(sayhelloUserId);
		q.setStartKey(startKeys);
		q.setEndKey(endKeys);
		return q;
		
	}
	/**
	 * Returns the stored hellonum only when the sender has exactly one hello row; no rows or
	 * several rows give 0.
	 */
	public static int countBySay(Database database, String sayhelloUserId) {
		int result = 0;
		try {
			QueryEnumerator rows = queryBySay(database, sayhelloUserId).run();
			if (rows.getCount()==1) {
				result = Integer.valueOf(rows.next().getDocument().getProperty("hellonum").toString());
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 某人被打招呼对象列表
	 * */
	public static Query queryByTo(Database database, final String helloToUserId) {
		
		View view = database.getView(helloByToView);
		if (view.getMap()==null) {
			view.setMap(new Mapper() {
					@Override 
					public void map(Map<String, Object> doc, Emitter emitter) {
						if (helloType.equals(doc.get("type"))) {
							List<Object> keys = new ArrayList<Object>();
							// Same layout as the sender view but grouped by recipient id, so
							// queryByTo selects one recipient's rows with the same key range
							// trick.
							keys.add(doc.get("helloto_user_id"));
							keys.add(doc.get("lastupdatetimelocallongstr"));
							emitter.emit(keys, doc);
						}
					}
				}, "6");
		}
		
		Query q = view.createQuery();
		q.setDescending(true);
		List<Object> startKeys = new ArrayList<Object>();
		startKeys.add(helloToUserId);
		startKeys.add(new HashMap<String,Object>());
		List<Object> endKeys = new ArrayList<Object>();
		endKeys.add(helloToUserId);
		q.setStartKey(startKeys);
		q.setEndKey(endKeys);
		return q;
	}
	
	/**
	 * 查询某用户所有第N次招呼
	 * */
	public static Query queryByToTimes(Database database, final String helloToUserId, final int hellonum) {
		View view = database.getView(helloByToTimesView);
		// The map is set on every call; its version carries the recipient and count, so the index is rebuilt when they change.
			view.setMap(new Mapper() {
						@Override 
						public void map(Map<String, Object> doc, Emitter emitter) {
							if (helloType.equals(doc.get("type"))) {
								// The recipient and count are baked into the map itself, so the
								// index holds only matching hellos and the query needs no key
								// range.
								if (helloToUserId.equals(doc.get("helloto_user_id").toString())) {
									if (hellonum==Integer.valueOf(doc.get("hellonum").toString())) {
										emitter.emit(Long.valueOf(doc.get("lastupdatetimelocallongstr").toString()), doc);
									}
								}
							}
						}
					}, "1:" + helloToUserId + ":" + hellonum);
				Query q = view.createQuery();
				q.setDescending(true);
				// Caps the result at the 50 most recently updated matching hellos.
				q.setLimit(50);
				return q;
	}
	
	/**
	 * Returns the recipient's hellonum only when exactly one hello targets that user; otherwise 0.
	 */
	public static int countByTo(Database database, String helloToUserId) {
		
		int result = 0;
		try {
			QueryEnumerator rows = queryByTo(database, helloToUserId).run();
			if (rows.getCount()==1) {
				result = Integer.valueOf(rows.next().getDocument().getProperty("hellonum").toString());
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		
		return result;
			
	}
	
	
	public static Document saveHello(Database database, Database databaseMultiMedia, ZzHelloData hello) {
		// Id is "hello:" plus the MD5 of the sender id plus ":" plus the MD5 of the recipient id,
		// so A to B and B to A are separate documents while repeat hellos from A to B share one.
		String helloId = "hello:"+ Md5Util.md5(hello.getSayhello_user_id())
				+":"+Md5Util.md5(hello.getHelloto_user_id());
		Map<String,Object> map = new HashMap<String,Object>();
		Document docHello = database.getExistingDocument(helloId);
		// No document yet: build a first revision whose hellonum is the string "1", whatever count
		// the passed data carries.
		if (docHello==null) {
			map.put("type", helloType);
			map.put("createtimedisplaystr", hello.getCreatetimestr());
			map.put("createtimelocallongstr", hello.getCreatetimelong());
			map.put("lastupdatetimelocallongstr", hello.getLastupdatetimelong());
			map.put("createtimeserverlongstr", "0");
			map.put("doc_id", helloId);
			map.put("sayhello_user_id", hello.getSayhello_user_id());
			map.put("helloto_user_id", hello.getHelloto_user_id());
			map.put("helloto_useridmd5", Md5Util.md5(hello.getHelloto_user_id()));
			map.put("hellonum", String.valueOf(1));
			// getDocument returns a document object for this id; nothing is stored until the
			// revision below is saved.
			docHello = database.getDocument(helloId);
			UnsavedRevision revision = docHello.createRevision();
			revision.setProperties(map);
			
			
			Bitmap bigPhotoSmall;
			try {
				// Each photo is fetched and attached in its own try block, so a missing photo for
				// one user only logs the error and the revision is still saved without that
				// attachment.
				bigPhotoSmall = IdentityStore.getBigPhotoSmall(databaseMultiMedia, hello.getSayhello_user_id());
				ByteArrayOutputStream os = new ByteArrayOutputStream();
	            // JPEG at quality 100 is written into memory and streamed into the attachment.
	            bigPhotoSmall.compress(CompressFormat.JPEG, 100 , os);
	            ByteArrayInputStream bis = new ByteArrayInputStream(os.toByteArray());
	        	revision.setAttachment("bigphoto_s_from.jpg", "image/jpg", bis);
			} catch (Exception e) {
				e.printStackTrace();
				CoreLogWriter.logException(e);
			}
			try {
				bigPhotoSmall = IdentityStore.getBigPhotoSmall(databaseMultiMedia, hello.getHelloto_user_id());
				ByteArrayOutputStream os = new ByteArrayOutputStream();
	            bigPhotoSmall.compress(CompressFormat.JPEG, 100 , os);
	            ByteArrayInputStream bis = new ByteArrayInputStream(os.toByteArray());
	        	revision.setAttachment("bigphoto_s_to.jpg", "image/jpg", bis);
			} catch (Exception e) {
				e.printStackTrace();
				CoreLogWriter.logException(e);
			}
			
			try {
				try {
					// If saving fails the method returns null and tries to remove a local document
					// with this id; any error from that removal is dropped.
					revision.save();
				} catch (CouchbaseLiteException e) {
					docHello = null;
					database.deleteLocalDocument(helloId);
				}
			} catch (Throwable e) {
				// 删除失败时忽略
			}
			
		} else {
			
			// Counts are stored as strings, so the old value is parsed before adding the new
			// count.
			int oldhellonum = Integer.valueOf(docHello.getProperty("hellonum").toString());
			// The total is capped at 3: an old count of 2 plus 1 saves 3, while 3 plus 1 returns
			// null without writing.
			if ((oldhellonum+hello.getHellonum())<=3) {
				// Copies all current properties, including the revision id, so putProperties
				// writes a new revision on top of the current one and keeps untouched fields.
				map.putAll(docHello.getProperties());
				map.put("lastupdatetimelocallongstr", hello.getLastupdatetimelong());
				map.put("hellonum", String.valueOf(oldhellonum+hello.getHellonum()));
				try {
					docHello.putProperties(map);
				} catch (CouchbaseLiteException e) {
					e.printStackTrace();
					docHello = null;
				}
			} else {
				docHello = null;
			}
		}
		
		// A null result means nothing was saved, either because saving failed or the count limit
		// was reached.
		return docHello;
	}
	
	
	
	/**
	 * 按创建时间倒序查询招呼，止于smallts
	 * */
	public static Query queryEndSmallTs(Database database, final String smallts) {
		View view = database.getView(helloByEndSmallTsView);
		if (view.getMap()==null) {
			view.setMap(new Mapper() {
				@Override 
				public void map(Map<String, Object> doc, Emitter emitter) {
					if (helloType.equals(doc.get("type"))) {
						emitter.emit(Long.valueOf(doc.get("createtimelocallongstr").toString()), doc);
					}
				}
			}, "1");
		}
		Query q = view.createQuery();
		q.setDescending(true);
		// A null start key with descending order begins at the newest creation time.
		q.setStartKey(null);
		// The end key is inclusive, so with creation times 300, 200 and 100 and smallts "200" the
		// rows are 300 then 200.
		q.setEndKey(new Long(smallts));
		
		return q;
		
	}
	
	public static int countEndSmallTs(Database database, String smallts) {
		int result = 0;
		try {
			// Number of hellos created at or after smallts; 0 if the query fails.
			result = queryEndSmallTs(database, smallts).run().getCount();
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		return result;
			
	}
	
	/**
	 * 自己对对方的招呼
	 * */
	public static List<String> listMyHelloIds(Database database, String smallts) {
		List<String> ids = new ArrayList<String>();
		try {
			QueryEnumerator rows = queryEndSmallTs(database, smallts).run();
			
			while (rows.hasNext()) {
				QueryRow queryRow = rows.next();
				Document doc = queryRow.getDocument();
				String docId = doc.getId();
				Object userId1 = doc.getProperty("sayhello_user_id");
				// Keeps only hellos whose sender is the profile user held in MyApp, returning
				// their ids newest first.
				if (userId1.equals(MyApp.profileData.getUser_id())) {
					ids.add(docId);
				}
			}
			
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		return ids;
			
	}
	
	/**
	 * True only when the user has both sent and received at least one hello; the non-short-circuit
	 * & combines the two flags.
	 */
	public static Boolean hasSayAndTo(Database da, String userId) {
		Boolean result1 = false;
		Boolean result2 = false;
		try {
			QueryEnumerator rows = queryBySay(da, userId).run();
			if (rows.hasNext()) {
				result1 = true;
			}
			rows = queryByTo(da, userId).run();
			if (rows.hasNext()) {
				result2 = true;
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		
		return result1 & result2;
	}
	
	public static Boolean deleteSayAndTo(Database da, String userId) {
		
		Boolean result1 = false;
		Boolean result2 = false;
		try {
			QueryEnumerator rows = queryBySay(da, userId).run();
			if (rows.hasNext()) {
				// Only the first row, the most recently updated hello the user sent, is deleted,
				// not every one.
				result1 = rows.next().getDocument().delete();
			}
			rows = queryByTo(da, userId).run();
			if (rows.hasNext()) {
				result2 = rows.next().getDocument().delete();
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		
		// True only when both the sent and the received deletions report success; if either query
		// has no row, the result is false.
		return result1 & result2;
			
	}
	
	public static List<String> listToIds(Database database, final String touserid, int hellonum) {
		
		List<String> result = new ArrayList<String>();
		try {
			QueryEnumerator queryEnumerator = queryByTo(database, touserid).run();
			// Adds at most one id: the most recently updated hello sent to the recipient.
			if (queryEnumerator.hasNext()) {
				Document document1 = queryEnumerator.next().getDocument();
				String helloDocId1 = document1.getId();
				result.add(helloDocId1);
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	

	
}
