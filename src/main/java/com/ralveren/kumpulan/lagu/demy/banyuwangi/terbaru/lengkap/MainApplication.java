/*
 * Stores the application context in NetworkUtil's static field at startup, before any activity or
 * service can call isNetworkAvailable.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = getApplicationContext();
    }
}
