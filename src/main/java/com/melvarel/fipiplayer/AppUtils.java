package com.melvarel.fipiplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers shared by the screens: the backend addresses, the "data" preferences that the web
 * bridge reads and writes too, toasts, language and the form POST.
 */
public class AppUtils {
    // The addresses the app calls. Runs and tests on this machine point them elsewhere.
    public static String baseUrl = "http://app.example/backend/";
    public static String paymentUrl = "https://api.xendit.co/";
    public static String fcmUrl = "https://fcm.googleapis.com/";
    // The FCM project name
    public static String appName = "fipiplayer";
    // The payment gateway's key: a placeholder, no real key
    public static String apiKey = "PAYMENT_GATEWAY_API_KEY";

    static SharedPreferences data(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return data(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return data(context).getInt(key, defaultValue);
    }

    // Flags are kept as 0 / 1, the way the web bridge writes them (writeInt, setStartAtBoot).
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getInt(context, key, defaultValue ? 1 : 0) != 0;
    }

    public static void save(Context context, String key, String value) {
        data(context).edit().putString(key, value).commit();
    }

    public static void save(Context context, String key, int value) {
        data(context).edit().putInt(key, value).commit();
    }

    public static void save(Context context, String key, boolean value) {
        save(context, key, value ? 1 : 0);
    }

    public static void showToast(Context context, int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLocalizedToast(Context context, String indonesian, String english) {
        showToast(context, getLanguage(context) == 1 ? english : indonesian);
    }

    public static void logError(String msg) {
        Log.e(Build.MODEL, msg);
    }

    // 0 Indonesian, 1 English
    public static int getLanguage(Context context) {
        return getInt(context, "language", 0);
    }

    /**
     * Applies the language chosen on Settings1 (0 Indonesian, the default resources; 1 English) to
     * the app's resources.
     */
    public static void setLocale(Context context) {
        Locale locale = getLanguage(context) == 1 ? Locale.ENGLISH : new Locale("in");
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // params are name/value pairs sent as form parts
    public static String postRequest(String url, String... params) {
        try{

            OkHttpClient httpClient = BaseActivity.createHttpClient();
            MultipartBuilder formBody = new MultipartBuilder().type(MultipartBuilder.FORM);
            // Reads pairs two at a time. An odd count throws on the last name, and the method
            // returns "".
            for(int i=0; i < params.length; i+=2){
                formBody.addFormDataPart(params[i], params[i + 1]);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(formBody.build());
            // Returns "" on any failure, so callers can't tell an empty body from an error.
            return httpClient.newCall(requestBuilder.build()).execute().body().string();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    // The app's own folder on external storage: video thumbnails and recording frames
    public static File getDataDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "fipiplayer");
        dir.mkdirs();
        return dir;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
