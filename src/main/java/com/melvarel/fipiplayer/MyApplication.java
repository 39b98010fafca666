/*
 * Application class whose startup also installs MultiDex, so classes spread over several dex files
 * can load.
 */
package com.melvarel.fipiplayer;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
    }
}
