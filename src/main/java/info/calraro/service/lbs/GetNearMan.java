/*
 * Fetches the users near a location from the albs endpoint on a background thread and merges the
 * recent ones into app-wide maps. doInBackground runs getNearMan, which builds a GET URL from an
 * MD5 of the current user id plus the coordinates and a fixed range. It reads the JSON array body
 * and stores each person seen within the last day. The boolean result, true only for HTTP 200,
 * reaches onPostExecute, which calls afterExecute without a null check, so afterExecute must be
 * set before execute.
 */
package info.calraro.service.lbs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.bellebex.main.Logger;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetNearMan extends AsyncTask<LocationInfo, Void, Boolean> {

    private static final String TAG = "GetNearMan";
    private MyApp myApp;

    public GetNearMan(Context context) {
        // The cast requires an instance of MyApp; LbsService passes its application context for
        // this reason.
        myApp = (MyApp) context;
    }

    private String albsurl;
    public AfterGetNearManAsyncTaskResponse afterExecute = null;


    @Override
    protected Boolean doInBackground(LocationInfo... params) {
        Logger.log(TAG, "GetNearMan.doInBackground() ThreadId: " + Process.getThreadPriority(Process.myTid()));
        Boolean result;
        // Only the first argument is used, so at least one location must be passed.
        LocationInfo location = params[0];
        try {
            // getNearMan returns 0 for any failure after the connection is opened, so only a
            // completed 200 response counts as success.
            if (200 == getNearMan(location)) {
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
            Logger.log(TAG, "getNearManSuccess()");
            afterExecute.getNearManSuccess();
        } else {
            Logger.log(TAG, "getNearManFail()");
            afterExecute.getNearManFail();
        }
    }

    // @Return
    //      http-response-code
    private int getNearMan(LocationInfo location) throws IOException {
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
        postData.put("range", String.valueOf(100));

        // query-param: latitudeS, longitudeS, range
        albsurl = albsurl + "?" + getPostDataString(postData);

        URL url = new URL(albsurl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            // For a non-success status getInputStream throws, and the catch below turns that into
            // a 0 result.
            responseCode = conn.getResponseCode();
            BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line ="";

            while((line=in.readLine())!=null){
                buffer.append(line);  /* 调用append(String str)方法,在StringBuffer字符串的后面添加字符串 */
            }
            in.close();
            Logger.log(TAG, buffer.toString());


            // parse json
            List<NearPerson> ret = JSON.parseArray(buffer.toString(), NearPerson.class);
            if (ret.size() > 0) {
                for(NearPerson np : ret){
                    if (np.getUsernamemd5() != null) {
                        Long nowL = GregorianCalendar.getInstance().getTimeInMillis();

                        // 只保留1天以内的人
                        if(nowL - np.getTimestamp() < 86400000L) {
                            // Entries are keyed by hash, so a repeated person overwrites the old
                            // one; people absent from this response stay in both maps.
                            MyApp.nearManMap.put(np.getUsernamemd5(), np);
                            MyApp.comingPersonMap.put(np.getUsernamemd5(), np);
                        }
                    }
                }
            } else {
                // 没有身边人
                myApp.sendNoNearMan();
            }

        } catch (Throwable e) {
            // 出错时返回0表示失败
            return 0;
        } finally {
            conn.disconnect();
        }
        return responseCode;
    }

    /**
     * URL-encodes each key and value as UTF-8 and joins the pairs with "&", with no leading
     * separator.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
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
