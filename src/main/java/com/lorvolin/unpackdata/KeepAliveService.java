/*
 * Holds a partial wake lock and a high-performance Wi-Fi lock for as long as the service lives, so
 * the CPU and Wi-Fi stay up during the download. MainActivity starts it just before its worker
 * thread and stops it in the finally block of runDownloadTask.
 */
package com.lorvolin.unpackdata;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import np.dcc.protect.EntryPoint;

public class KeepAliveService extends Service {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    static {
        EntryPoint.stub(7);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "unpackdata:download");
        // Acquired without a timeout, so the lock stays held until onDestroy releases it.
        wakeLock.acquire();
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "unpackdata:download");
        wifiLock.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so if the system kills the process the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The isHeld checks stop a lock from being released twice, which throws for the default
        // reference-counted wake lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        super.onDestroy();
    }
}
