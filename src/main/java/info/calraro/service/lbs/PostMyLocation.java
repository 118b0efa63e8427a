/*
 * Uploads the current coordinates to the albs endpoint on a background thread. doInBackground
 * calls postMyLocation, which puts an MD5 of the user id in the path and latitudeS and longitudeS
 * in the query, then sends a POST. It returns the HTTP status, or 0 for any error after the
 * connection is opened. Only 201 counts as success. onPostExecute passes the result to
 * afterExecute, which it calls without a null check, so afterExecute must be set before execute.
 */
package info.calraro.service.lbs;

import android.os.AsyncTask;
import android.os.Process;

import com.bellebex.main.Logger;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostMyLocation extends AsyncTask<LocationInfo, Void, Boolean> {

    private static final String TAG = "PostMyLocation";

    private String albsurl;
    public AfterPostMyLocAsyncTaskResponse afterExecute = null;


    @Override
    protected Boolean doInBackground(LocationInfo... params) {
        Logger.log(TAG, "PostMyLocation.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        Boolean result;
        LocationInfo location = params[0];
        try {
            // Success here is 201, unlike the 200 that GetNearMan expects from the same base URL.
            if (201 == postMyLocation(location)) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean ret)
    {
        super.onPostExecute(ret);
        Logger.log(TAG, "UserRegister.onPostExecute() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        if (ret) {
            Logger.log(TAG, "userRegisterSuccess()");
            afterExecute.postMyLocSuccess();
        } else {
            Logger.log(TAG, "userRegisterFail()");
            afterExecute.postMyLocFail();
        }
    }

    // @Return
    //      http-response-code
    private int postMyLocation(LocationInfo location) throws IOException {
        int responseCode = 0;
        if (MyApp.strictModeEnabled)
            albsurl = "http://api.service.example:8080/app/user/albs";
        else
            albsurl = "http://dev.service.example:8080/app/user/albs";

        // path-param: username
        albsurl = albsurl + "/" + Md5Util.md5(MyApp.profileData.getUser_id());

        HashMap<String,String> postData = new HashMap<String, String>();
        postData.put("latitudeS", String.valueOf(location.getLati()));
        postData.put("longitudeS", String.valueOf(location.getLongi()));
        // query-param: latitudeS, longitudeS
        albsurl = albsurl + "?" + getPostDataString(postData);

        URL url = new URL(albsurl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {

            // The coordinates travel only in the query string; the code writes nothing to the
            // output stream.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("charset", "utf-8");

            conn.connect();

            // The request is sent and the status read here; no response body is consumed.
            responseCode = conn.getResponseCode();

        } catch (Throwable e) {
            Logger.log(TAG, "postMyLocation() failed: " + e);
            e.printStackTrace();
            return 0;
        } finally {
            conn.disconnect();
        }
        return responseCode;
    }

    /**
     * Encodes each key and value as UTF-8 and joins the pairs with "&", the same way GetNearMan
     * does.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
