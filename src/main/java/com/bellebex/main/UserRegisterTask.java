/*
 * Registers a profile on a background thread by POSTing a JSON body to the profile endpoint, then
 * reports the result on the main thread. doInBackground passes the first ProfileData to
 * requestRegister and turns the status code into a Boolean. onPostExecute then calls onSuccess or
 * onFailure on listener, which must be set before execute(). MyApp.strictModeEnabled selects one
 * of two hosts.
 */
package com.bellebex.main;

import android.os.AsyncTask;
import android.os.Process;

import com.bellebex.main.dataobject.ProfileData;

import info.calraro.MyApp;
import info.calraro.callback.GatewayListener;
import info.calraro.hash.Md5Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Represents an asynchronous registration task used to register
 * the user.
 */
public class UserRegisterTask extends AsyncTask <ProfileData, Integer, Boolean> {
	
	private static final String TAG = "UserRegister";
	private String url;
	
	public GatewayListener listener = null;
	
	@Override
	protected Boolean doInBackground(ProfileData... params) {
		Logger.log(TAG, "UserRegister.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
		ProfileData profile = params[0];
		try {
			int code = requestRegister(profile);
			// Only HTTP 201 Created counts as success, so a 200, or the 0 returned after a
			// failure, both give false.
			return HttpURLConnection.HTTP_CREATED == code ? true : false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);
		Logger.log(TAG, "UserRegister.onPostExecute() ThreadId: " + Process.getThreadPriority(Process.myTid()));
		if (success) {
			Logger.log(TAG,"userRegisterSuccess()");
			listener.onSuccess();
		} else {
			Logger.log(TAG,"userRegisterFail()");
			listener.onFailure();
		}
	}
	
	/**
	 * Returns the response status, or 0 if any step after openConnection throws. setDoOutput has
	 * to come before connect and getOutputStream, or the body cannot be written.
	 */
	private int requestRegister(ProfileData profile) throws IOException {
		
		if(MyApp.strictModeEnabled)
			url = "http://api.service.example:8080/service/api/profile";
		else
			url = "http://www.service.example:8080/service/api/profile";
		URL urlobj = new URL(url);
		
		//打开连接
		HttpURLConnection urlConn = (HttpURLConnection)urlobj.openConnection();
		int responsecode = 0;
		try {
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type", "application/json"); 
			urlConn.setRequestProperty("charset", "utf-8"); 
			urlConn.connect();
			
			// The body carries the user id and the password both as given and as MD5 hashes, under
			// four keys.
			JSONObject jObject = new JSONObject();
			jObject.put("user_id", profile.getUser_id());
			jObject.put("useridmd5", Md5Util.md5(profile.getUser_id()));
			jObject.put("pass_word", profile.getPassword());
			jObject.put("passwordmd5", Md5Util.md5(profile.getPassword()));
			
			OutputStream os = urlConn.getOutputStream();  
			os.write(jObject.toString().getBytes("UTF-8"));  
			os.flush();  
			os.close();
			
			Logger.log(TAG, profile.getUser_id());
			
			// Read only after the body stream is flushed and closed, so the server answers the
			// complete request.
			responsecode = urlConn.getResponseCode();
			
			Logger.log(TAG, String.valueOf(responsecode));
		} catch (Throwable e) {
			urlConn.disconnect();
			return responsecode;
		}
		urlConn.disconnect();
		return responsecode;
	}
	
}
