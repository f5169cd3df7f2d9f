package com.special.base.application;

import android.app.Application;
import android.content.Context;

import audio.keepalive.SilentAudioKeeper;

/**
 * The app's Application, named in the manifest: keeps the application context and starts the
 * silent-audio keeper.
 */
public class BaseApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        new SilentAudioKeeper().start(appContext);
    }
}
