/*
 * Asks the backend, on a background thread, whether the current user is known for sync, using a
 * GET that carries the encoded user id. doInBackground maps HTTP 200 to true. Any other code,
 * including 0 from a failed request or an IOException, maps to false. onPostExecute then calls
 * checkSyncGatewaySuccess or checkSyncGatewayFail on afterExecute.
 */
package info.calraro.service.database.services;

import android.os.AsyncTask;
import android.os.Process;

import com.bellebex.main.dataobject.ProfileData;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.callback.sync.SyncCheckCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import static com.bellebex.main.Logger.log;

/**
 * 向同步网关检查用户
 * */
public class UserCheckSyncGateway extends AsyncTask<ProfileData, Void, Boolean> {

    // 本模块的标识
    private static final String TAG = "UserRegSyncGateway";
    // 地址
    private String registerurl;
    /**
     * Must be set before execute, because onPostExecute calls it without a null check.
     */
    public SyncCheckCallback afterExecute = null;

    @Override
    protected Boolean doInBackground(ProfileData... params) {
        // The logged number is the thread priority from Process.getThreadPriority.
        log(TAG, "UserCheckSyncGateway.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        // 获取要检查的用户信息
        ProfileData profileData = params[0];
        Boolean bl;
        // 检查流程
        try {
            int code = getUserRegister(profileData);
            // For example, 200 gives true, while 404 or 0 gives false.
            if (200 == code) {
                bl = true;
            } else {
                bl = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException thrown by getUserRegister before the connection is open reaches
            // this catch.
            bl = false;
        }
        return bl;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        log(TAG, "UserCheckSyncGateway.onPostExecute() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        if (s) {
            log(TAG, "checkSyncGatewaySuccess()");
            afterExecute.checkSyncGatewaySuccess();
        } else {
            log(TAG, "checkSyncGatewayFail()");
            afterExecute.checkSyncGatewayFail();
        }
    }

    // 向同步网关检查用户，返回响应码
    private int getUserRegister(ProfileData profileData) throws IOException {
        // Stays 0 when the request fails before a status is read.
        int rsCode = 0;
        if (MyApp.strictModeEnabled) {
            registerurl = "http://api.service.example:8080/app/api/syncuser";
        }else{
            registerurl = "http://www.service.example:8080/app/api/syncuser";
        }

        String userid = profileData.getUser_id();

        HashMap<String, String> pairs = new HashMap<>();
        // The only query parameter is "un", holding the Md5Util.md5 form of the user id.
        pairs.put("un", Md5Util.md5(userid));

        String urlParameters = getPostDataString(pairs);
        String loginurl = registerurl + "?" + urlParameters;

        URL url = new URL(loginurl);
        // Runs outside the try, so a failure here reaches doInBackground as an IOException.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // The read timeout is 10 s and the connect timeout is 15 s.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Starts the query
            conn.connect();
            rsCode = conn.getResponseCode();
            log(TAG, String.valueOf(rsCode));
        } catch (Throwable e) {
            // 出错时返回已得到的响应码
            conn.disconnect();
            return rsCode;
        }
        conn.disconnect();

        return rsCode;
    }

    // 根据键值对拼接URL参数
    private String getPostDataString(HashMap<String, String>params) throws UnsupportedEncodingException {
        // Joins the entries as key=value pairs separated by "&", with both sides URL-encoded in
        // UTF-8. One entry gives "un=<value>" with no "&". With several entries, the order follows
        // HashMap iteration.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if(first)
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
