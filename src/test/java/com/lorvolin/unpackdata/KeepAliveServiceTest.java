/*
 * Checks under Robolectric that KeepAliveService holds a wake lock and one Wi-Fi lock from create
 * until destroy, and releases both at destroy. The wake lock is fetched right after create,
 * because ShadowPowerManager.getLatestWakeLock returns the most recently created lock. The Wi-Fi
 * lock count is read from the shadow WifiManager before and after destroy.
 */
package com.lorvolin.unpackdata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    @Test
    public void holdsWakeAndWifiLocksFromCreateToDestroy() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
