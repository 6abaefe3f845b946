/*
 * Tests the app's broadcast receivers under Robolectric by sending broadcasts and checking what
 * the receivers leave behind. The notification actions change shared preferences, cancel their
 * notification and, in one case, start a web chooser. A battery receiver follows the plugged extra
 * of battery broadcasts. The media button registration makes exactly one receiver resolve for a
 * button press. Every broadcast is followed by idling the main looper, because Robolectric
 * delivers broadcasts on it, and the assertions only hold after that delivery.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
    /**
     * Robolectric's application for the running test; broadcasts, notifications and started
     * activities are all read back through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationActionsSetTheirPreferencesCancelAndOpenTheWebsite()
    {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The same notification is posted under ids 100 and 101 so each action's cancel can be
        // checked against its own id while the other stays posted.
        Notification notification = new Notification.Builder(app, "main").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        manager.notify(100, notification);
        manager.notify(101, notification);
        android.content.SharedPreferences prefs = TPApp.getInstance().getPrefs();
        // Preset to true so that the show-later action is seen flipping it to false.
        prefs.edit().putBoolean("main_tickomic_noti_shown", true).apply();

        app.sendBroadcast(new Intent("main_tickomic_noti_show_later"));
        // Without idling, the broadcast would still be queued and the assertions would read the
        // old state.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("main_tickomic_noti_shown", true));
        assertNull(shadowOf(manager).getNotification(100));

        // Posted again because the show-later action has just cancelled id 100.
        manager.notify(100, notification);
        app.sendBroadcast(new Intent("main_tickomic_noti_show_website"));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("main_tickomic_noti_shown", false));
        assertNull(shadowOf(manager).getNotification(100));
        // The chooser carries FLAG_ACTIVITY_NEW_TASK because it is started from a receiver, which
        // is not an activity context.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example", web.getDataString());

        // The premium promo action writes its own show-later key and cancels id 101 rather than
        // 100.
        app.sendBroadcast(new Intent("main_promo_premium_aktion1_noti_show_later"));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("main_premium_aktion1_show_later", false));
        assertNull(shadowOf(manager).getNotification(101));
    }

    @Test
    public void batteryReceiverReportsPluggedStateAsRegisteredByTheMeasurePage()
    {
        // Created and registered dynamically, with a filter for battery changes only, rather than
        // through the manifest.
        BatteryStatusReceiver receiver = new BatteryStatusReceiver();
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // No battery broadcast has been delivered yet, so the receiver reports unplugged.
        assertFalse(receiver.isPlugged());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        assertTrue(receiver.isPlugged());

        // An EXTRA_PLUGGED of 0 means running on battery, so the state must return to unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(receiver.isPlugged());
        app.unregisterReceiver(receiver);
    }

    @Test
    public void mediaButtonsGoToTheManifestReceiverWhileRegistered()
    {
        // The registration must come first; the count below checks that exactly one receiver then
        // matches a media button intent.
        MediaReceiver.registerButton(app);
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(1, shadowOf(app).getReceiversForIntent(press).size());
        // The press is only delivered; no result of it is asserted.
        app.sendBroadcast(press);
        ShadowLooper.idleMainLooper();
        MediaReceiver.unregisterButton(app);
    }
}
