package com.lorvolin.unpackdata;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import np.dcc.protect.EntryPoint;

/**
 * MainActivity.runDownloadTask stops this service in its finally block, after both success and
 * failure.
 */
public class KeepAliveService extends Service {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    static {
        EntryPoint.stub(7);
    }

    @Override
    public native void onCreate();

    @Override
    public native int onStartCommand(Intent intent, int flags, int startId);

    @Override
    public native IBinder onBind(Intent intent);

    @Override
    public native void onDestroy();
}
