/*
 * Application entry point that publishes itself as a static context and forwards attachBaseContext
 * and onCreate to AppHolder, in that order.
 */
package org.lanvavik.com.preview.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import org.base.identity.utils.PackageUtils;

public class LiveApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;


    private final AppHolder holder = new AppHolder(this);


    public static String getAppTag() {
        return PackageUtils.getVersionName(appContext) + ".0.0.5001";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the holder runs so code reached from its setup, such as AnalyticsConfig and
        // getAppTag, sees a non-null context.
        appContext = this;

        holder.onAttachBaseContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        holder.onCreate();
    }
}
