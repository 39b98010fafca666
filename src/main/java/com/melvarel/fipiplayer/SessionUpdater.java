/*
 * While started, pings refresh-last-session.php every five seconds with the stored user id.
 * onStartCommand arms a Handler, and updateTask reposts itself after launching each request on its
 * own thread. onDestroy removes the pending task, and the static running flag follows start and
 * destroy.
 */
package com.melvarel.fipiplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class SessionUpdater extends Service {
    public static boolean running = false;

    public class SessionBinder extends Binder {
    }

    SessionBinder binder = new SessionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        try {
            if(handler != null) {
                handler.removeCallbacks(updateTask);
                handler = null;
            }
        }catch(Exception err) {
            err.printStackTrace();
        }
    }

    Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        if(handler == null) {
            handler = new Handler();
        }
        // Removing first keeps repeated starts from stacking several loops. START_STICKY asks the
        // system to recreate the service if it is killed.
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 5 * 1000);
        return Service.START_STICKY;
    }

    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // A new thread per tick keeps the blocking request off the Handler's thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.postRequest(AppUtils.baseUrl + "refresh-last-session.php", "user_id", AppUtils.getString(SessionUpdater.this, "user_id", ""));
                    }catch(Exception err) {
                        err.printStackTrace();
                    }
                }
            });
            thread.start();
            handler.postDelayed(updateTask, 5 * 1000);
        }
    };
}
