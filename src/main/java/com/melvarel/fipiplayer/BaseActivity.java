/*
 * Shared base for the app's activities: helpers that queue work on the main looper or start a
 * fresh thread, lenient readers for JSON fields, UI helpers for toasts, row focus and a
 * non-cancelable progress dialog, and blocking HTTP helpers built on OkHttp. fetch and
 * sendNotification each build a new client from createHttpClient and run the call on the caller's
 * thread. sendNotification also gets its bearer token from loadFirebaseToken on that same thread.
 * Android rejects network calls made on the main thread, so these methods are meant to be called
 * from runInBackground or another worker thread.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Always queues the code on the main looper, even when called from the main thread, whereas
     * runOnUiThread runs it at once in that case.
     */
    public void runOnMainThread(Runnable code){
        new Handler(Looper.getMainLooper()).post(code);
    }

    /**
     * Reads the field as text, trims it and parses it as an int. A missing key, the text null or
     * NULL, or text that does not parse all give 0. For example, " 42 " gives 42, and "4.5" throws
     * inside parseInt, is logged and gives 0.
     */
    public int optInt(JSONObject jsonObject, String name, int defaultValue){
        try{
            if(jsonObject.has(name)){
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
     * Follows the same steps as optInt but uses Long.parseLong, so a value past the int range,
     * such as 3000000000, parses here.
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
     * Returns the trimmed text itself. A missing key, the text null or NULL, or a failed read all
     * give the empty string.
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
     * Starts a new, unpooled thread on every call.
     */
    public void runInBackground(Runnable code){
        new Thread(code).start();
    }

    /**
     * msg is a string resource id, not the text.
     */
    public void showToast(int msg){
        Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    // Focuses the channel row at position; a row scrolled off screen has no view to focus
    public void focusRow(RecyclerView.LayoutManager layoutManager, int position){
        View row = layoutManager.findViewByPosition(position);
        if(row != null){
            row.findViewById(R.id.rl1).requestFocus();
        }
    }

    // Dismisses the progress dialog and tells the user that the server could not be reached
    public void showConnectionError(final ProgressDialog progressDialog){
        // Posted through runOnUiThread so that a background thread can call this after a failed
        // request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showToast(R.string.connection_failed);
            }
        });
    }

    // params are name/value pairs sent as form parts
    public String postForm(String url, String... params){
        return AppUtils.postRequest(url, params);
    }

    public ProgressDialog createProgressDialog(){
        // The dialog cannot be cancelled with back, so the caller must dismiss it on every path.
        ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.text35));
        return dialog;
    }

    public String getTimeFormat(){
        // Reads the stored time_format_string preference, falling back to HH:mm, and trims it
        // before use.
        return AppUtils.getString(BaseActivity.this, "time_format_string", "HH:mm").trim();
    }

    public String fetch(String url){
        try{
            OkHttpClient httpClient = createHttpClient();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);
            // Blocking GET that returns the whole body as a string. Any failure is logged and
            // yields the empty string.
            return httpClient.newCall(requestBuilder.build()).execute().body().string();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts one message to the FCM HTTP v1 send endpoint. It adds the type key to the caller's own
     * data object, so that object is changed. Failures are only logged.
     */
    public void sendNotification(String type, String token, JSONObject data){
        try{
            String url = AppUtils.fcmUrl + "v1/projects/" + AppUtils.appName + "/messages:send";
            OkHttpClient httpClient = createHttpClient();
            JSONObject body = new JSONObject();
            JSONObject message = new JSONObject();
            message.put("token", token);
            data.put("type", type);
            message.put("data", data);
            body.put("message", message);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + loadFirebaseToken(BaseActivity.this))
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
            String response = httpClient.newCall(requestBuilder.build()).execute().body().string();
            AppUtils.logError("SendNotification Response: " + response);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new client on each call with a 50 second connect timeout and 60 second read and
     * write timeouts.
     */
    public static OkHttpClient createHttpClient(){
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(60L, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(50L, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(60L, TimeUnit.SECONDS);
        return httpClient;
    }

    public void logError(String msg){
        // Uses the device model as the log tag.
        Log.e(Build.MODEL, msg);
    }

    /**
     * Loads the bundled service account asset, scopes it to cloud-platform and refreshes it to get
     * an access token. Any failure returns the empty string, which then goes out as an empty
     * bearer value.
     */
    public String loadFirebaseToken(Context context){
        try{
            GoogleCredential googleCredential = GoogleCredential.fromStream(context.getAssets().open("YOUR_SERVICE_ACCOUNT_FILE.json"))
                    .createScoped(Arrays.asList(new String[]{"https://www.googleapis.com/auth/cloud-platform"}));
            googleCredential.refreshToken();
            return googleCredential.getAccessToken();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
