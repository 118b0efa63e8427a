/*
 * Registers the current user with the backend on a background thread by POSTing a JSON body with
 * the encoded user id and password. Only HTTP 201 counts as success. Any other code, an
 * IOException, or 0 from a failed request leads onPostExecute to call userRegSyncGatewayFail
 * instead of userRegSyncGatewaySuccess on afterExecute. The id and password pair is the one the
 * push and pull replications use for basic authentication.
 */
package info.calraro.service.database.services;

import android.os.AsyncTask;
import android.os.Process;

import com.bellebex.main.dataobject.ProfileData;

import info.calraro.MyApp;
import info.calraro.callback.UserRegCallback;
import info.calraro.hash.Md5Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static com.bellebex.main.Logger.log;

/**
 * 同步网关注册流程
 */
public class UserRegSyncGateway extends AsyncTask<ProfileData, Void, Boolean> {

    // 本模块的标识
    private static final String TAG = "UserRegSyncGateway";
    // 地址
    private String registerurl;
    /**
     * Must be assigned before execute, because onPostExecute calls it without a null check.
     */
    public UserRegCallback afterExecute = null;

    @Override
    protected Boolean doInBackground(ProfileData... params) {
        log(TAG, "UserRegSyncGateway.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        // 获取要注册的用户信息
        ProfileData profileData = params[0];
        Boolean bl;
        // 注册流程
        try {
            // 发送注册信息
            int code = postUserRegister(profileData);
            // For example, a 200 response still returns false here, because only 201 is accepted.
            if (201 == code) {
                bl = true;
            } else {
                bl = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            bl = false;
        }
        return bl;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        log(TAG, "UserRegSyncGateway.onPostExecute() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        if (s) {
            log(TAG, "userRegisterSuccess()");
            afterExecute.userRegSyncGatewaySuccess();
        } else {
            log(TAG, "userRegisterFail()");
            afterExecute.userRegSyncGatewayFail();
        }
    }

    // 注册啦！
    private int postUserRegister(ProfileData profileData) throws IOException {
        // Stays 0 if anything fails before getResponseCode returns.
        int rsCode = 0;
        if (MyApp.strictModeEnabled) {
            registerurl = "http://api.service.example:8080/app/api/postSyncRegister";
        }else {
            registerurl = "http://www.service.example:8080/app/api/postSyncRegister";
        }
        // Runs outside the try, so an IOException here gives false in doInBackground.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(registerurl).openConnection();
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.connect();
            JSONObject jsonParam = new JSONObject();
            // The body has the form {"user_id": ..., "pass_word": ...}, with both values in
            // Md5Util.md5 form.
            jsonParam.put("user_id", Md5Util.md5(profileData.getUser_id()));
            jsonParam.put("pass_word", Md5Util.md5(profileData.getPassword()));
            // 写入请求体
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonParam.toString().getBytes("UTF-8"));
            os.flush();
            os.close();
            log(TAG, profileData.getUser_id());
            // Reads the status only after the body has been written and the stream closed.
            rsCode = urlConnection.getResponseCode();
            log(TAG, String.valueOf(rsCode));
        } catch (Throwable e) {
            // 出错时返回已得到的响应码
            urlConnection.disconnect();
            return rsCode;
        }
        urlConnection.disconnect();
        return rsCode;
    }

}
