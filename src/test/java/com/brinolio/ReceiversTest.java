package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void batteryReceiverReportsPluggedStateAsRegisteredByTheMeasurePage()
    {
        BatteryStatusReceiver receiver = new BatteryStatusReceiver();
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        assertFalse(receiver.isPlugged());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        assertTrue(receiver.isPlugged());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(receiver.isPlugged());
        app.unregisterReceiver(receiver);
    }

    @Test
    public void mediaButtonsGoToTheManifestReceiverWhileRegistered()
    {
        MediaReceiver.registerButton(app);
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(1, shadowOf(app).getReceiversForIntent(press).size());
        app.sendBroadcast(press);
        ShadowLooper.idleMainLooper();
        MediaReceiver.unregisterButton(app);
    }
}
