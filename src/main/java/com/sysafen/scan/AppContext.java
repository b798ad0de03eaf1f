/*
 * Sets up the application process. attachBaseContext installs multidex support through both the
 * androidx and the older support library before anything else runs. onCreate logs, passes the
 * application to a hook, and then calls performCreate. performCreate runs Application.onCreate,
 * creates the app singleton, builds a title text style with the default typeface and size 15, and
 * initializes LitePal, which the model classes need before they save or query.
 */
package com.sysafen.scan;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import androidx.multidex.MultiDex;

import app.bootstrap.AppBootstrap;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import ui.text.style.TitleConfig;

import org.litepal.LitePal;

public class AppContext extends Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/sysafen/scan/AppContext;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        performCreate(this);
    }

    // Actual start-up work, run after the instrumentation hook above.
    public static void performCreate(AppContext app) {
        app.superOnCreate();
        AppBootstrap.getInstance(app);
        TitleConfig.Builder builder = TitleConfig.Builder.create();
        builder.setTypeface(Typeface.DEFAULT);
        builder.setTextSize(15);
        builder.build();
        LitePal.initialize(app);
    }

    /**
     * performCreate is static and cannot call super, so it reaches Application.onCreate through
     * this helper, and it does so as its first step.
     */
    private void superOnCreate() {
        super.onCreate();
    }
}
