package com.Zenvevia.GodoxPhoto.application;

import android.app.Application;

import app.flash.config.FlashConfigManager;
import app.prefs.FlyDataPrefs;
import app.prefs.SetDataPrefs;

import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;

import org.xutils.x;

public class MyApplication extends Application {
    /**
     * Set when the group count changes in the settings; the flash screen reads it on resume.
     */
    public static boolean groupNumChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        FlyDataPrefs.init(this);
        SetDataPrefs.init(this);
        FlashConfigManager.getInstance().loadIfNeeded(this);
        BleServiceConnector.bindService(this);
    }
}
