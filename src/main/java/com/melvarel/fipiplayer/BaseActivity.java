package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.squareup.a.s;
import com.squareup.a.t;
import com.squareup.a.u;
import com.squareup.a.w;
import com.squareup.a.x;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Shared helpers for activities: posting to threads, lenient JSON reads, and HTTP calls that log
 * errors and return a fallback.
 */
public class BaseActivity extends android.support.v7.app.c {
    public void runOnMainThread(Runnable code){
        new Handler(Looper.getMainLooper()).post(code);
    }

    /**
     * Returns 0 for a missing key, a trimmed "null" or "NULL", or text that doesn't parse as an
     * int, such as "12.5".
     */
    public int optInt(JSONObject jsonObject, String name, int defaultValue){
        try{
            if(jsonObject.has(name)){
                // org.json turns a JSON null into the string "null", hence the checks below.
                String value = jsonObject.getString(name);
                if(value == null){
                    return 0;
                }
                value = value.trim();
                if(!value.equals("null") && !value.equals("NULL")){
                    return Integer.parseInt(value);
                }
                return 0;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same rules as optInt, returning 0.
     */
    public long optLong(JSONObject jsonObject, String name, Long defaultValue){
        try{
            if(jsonObject.has(name)){
                String value = jsonObject.getString(name);
                if(value == null){
                    return 0;
                }
                value = value.trim();
                if(!value.equals("null") && !value.equals("NULL")){
                    return Long.parseLong(value);
                }
                return 0;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the trimmed value. It returns "" for a missing key, a "null" or "NULL" value, or any
     * exception.
     */
    public String optString(JSONObject jsonObject, String name, String defaultValue){
        try{
            if(jsonObject.has(name)){
                String value = jsonObject.getString(name);
                if(value == null){
                    return "";
                }
                value = value.trim();
                if(!value.equals("null") && !value.equals("NULL")){
                    return value;
                }
                return "";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each call starts a new thread; there is no pooling.
     */
    public void runInBackground(Runnable code){
        new Thread(code).start();
    }

    public void showToast2(int msg){
        Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    // params are name/value pairs sent as form parts
    public String postForm(String url, String... params){
        try{

            u httpClient = createHttpClient();
            t formBody = new t().a(t.e);
            // Reads pairs two at a time. An odd count throws on the last name, and the method
            // returns "".
            for(int i=0; i < params.length; i+=2){
                formBody.a(params[i], params[i + 1]);
            }

            w.a_2 requestBuilder = new w.a_2()
                    .a(url)
                    .a(formBody.a());
            // Returns "" on any failure, so callers can't tell an empty body from an error.
            return httpClient.a(requestBuilder.a()).a().e().e();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public ProgressDialog createProgressDialog(){
        ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.text35));
        return dialog;
    }

    public String getTimeFormat(){
        return AppUtils.getString2(BaseActivity.this, "time_format_string", "HH:mm").trim();
    }

    public String fetch(String url){
        try{
            u httpClient = createHttpClient();
            w.a_2 requestBuilder = new w.a_2()
                    .a(url);
            return httpClient.a(requestBuilder.a()).a().e().e();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends through the FCM HTTP v1 endpoint with an OAuth bearer token. Note that "type" is
     * written into the caller's data object.
     */
    public void sendNotification(String type, String token, JSONObject data){
        try{
            String url2 = "https://fcm.googleapis.com/v1/projects/" + AppUtils.appName + "/messages:send";
            u httpClient = createHttpClient();
            JSONObject newJson = new JSONObject();
            JSONObject newJson2 = new JSONObject();
            newJson2.put("token", token);
            data.put("type", type);
            newJson2.put("data", data);
            newJson.put("message", newJson2);
            w.a_2 requestBuilder2 = new w.a_2()
                    .a(url2)
                    .a("Authorization", "Bearer " + loadFirebaseToken(BaseActivity.this))
                    .a("Content-Type", "application/json")
                    .a(x.a(s.a("application/json"), newJson.toString()));
            String response = httpClient.a(requestBuilder2.a()).a().e().e();
            AppUtils.logError("SendNotification Response: " + response);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A new client is built for every request, with three timeouts of 60, 50 and 60 seconds.
     */
    public u createHttpClient(){
        u httpClient = new u();
        httpClient.b(60L, TimeUnit.SECONDS);
        httpClient.a(50L, TimeUnit.SECONDS);
        httpClient.c(60L, TimeUnit.SECONDS);
        return httpClient;
    }

    public void logError(String msg){
        // The log tag is the device model.
        Log.e(Build.MODEL, msg);
    }

    /**
     * Returns "" on failure. The Authorization header then becomes just "Bearer ".
     */
    public String loadFirebaseToken(Context context){
        try{
            com.google.a.a.b.a.a.b_2 googleCredential = com.google.a.a.b.a.a.b_2.a(context.getAssets().open("YOUR_SERVICE_ACCOUNT_FILE.json"))
                    .a(Arrays.asList(new String[]{"https://www.googleapis.com/auth/cloud-platform"}));
            googleCredential.h();
            return googleCredential.a();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
