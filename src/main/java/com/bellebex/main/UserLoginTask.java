/*
 * Logs a profile in on a background thread with a GET whose path carries MD5 hashes of the user id
 * and password, then reports the result on the main thread. doInBackground passes the first
 * ProfileData to requestLogin and turns the status code into a Boolean. onPostExecute then calls
 * onSuccess or onFailure on listener, so listener must be set before execute().
 * MyApp.strictModeEnabled picks which of two hosts gets the request.
 */
package com.bellebex.main;

import android.os.AsyncTask;
import android.os.Process;

import com.bellebex.main.dataobject.ProfileData;

import info.calraro.MyApp;
import info.calraro.callback.GatewayCallback;
import info.calraro.hash.Md5Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Represents an asynchronous login task used to authenticate
 * the user.
 */
public class UserLoginTask extends AsyncTask <ProfileData, Integer, Boolean> {
	
	private static final String TAG = "UserLogin";
	private String url;
	
	public GatewayCallback listener = null;
	
	@Override
	protected Boolean doInBackground(ProfileData... params) {
		Logger.log(TAG, "UserLogin.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
		ProfileData profile = params[0];
		try {
			int code = requestLogin(profile);
			// Only HTTP 200 counts as success; any other status, including the 0 left by a failed
			// request, gives false.
			return code == HttpURLConnection.HTTP_OK ? true : false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);
		Logger.log(TAG, "UserLogin.onPostExecute() ThreadId: " + Process.getThreadPriority(Process.myTid()));
		if (success) {
			Logger.log(TAG,"userLoginSuccess()");
			listener.onSuccess();
		} else {
			Logger.log(TAG,"userLoginFail()");
			listener.onFailure();
		}
	}
	
	/**
	 * Returns the response status, or 0 if any step after openConnection throws, since every
	 * Throwable there is caught.
	 */
	private int requestLogin(ProfileData profile) throws IOException {
		
		if(MyApp.strictModeEnabled)
			url = "http://api.service.example:8080/service/api/profile";
		else
			url = "http://www.service.example:8080/service/api/profile";
		
		String UserName1 = profile.getUser_id();
		String Password1 = profile.getPassword();
		// The path is the base URL, then the hashed user id and the hashed password, each as its
		// own segment.
		String RequestUrl1 = url+"/"+Md5Util.md5(UserName1)+"/"+Md5Util.md5(Password1);
		
		URL urlobj = new URL(RequestUrl1);
		
		//打开连接
		HttpURLConnection urlConn = (HttpURLConnection)urlobj.openConnection();
		int responsecode = 0;
		try {
			urlConn.setReadTimeout(10 * 1000);
			urlConn.setConnectTimeout(15 * 1000);
			urlConn.setRequestMethod("GET");
			urlConn.setDoInput(true);
			
			urlConn.connect();
			
			Logger.log(TAG, profile.getUser_id());
			Logger.log(TAG, urlobj.getHost()+" : "+urlobj.getPath());
			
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
