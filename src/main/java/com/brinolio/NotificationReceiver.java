/*
 * Handles actions sent from notification buttons by matching the intent's action string. Each
 * recognised action writes a boolean preference through the application's shared preferences and
 * cancels one notification by id. The website action also starts a browser chooser. Unknown
 * actions and a null intent change nothing.
 */
package com.brinolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

/**
 * Receives callbacks when notifications have been interacted with.
 */
public class NotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The application instance is set in TPApp.onCreate, which runs before any receiver
            // gets a broadcast.
            SharedPreferences pref = TPApp.getInstance().getPrefs();
            if ("main_tickomic_noti_show_later".equals(action))
            {
                // Writes false, the opposite of the website action, and cancels notification 100
                // without opening anything.
                pref.edit().putBoolean("main_tickomic_noti_shown", false).apply();
                NotificationManagerCompat.from(context).cancel(100);
            }
            else if ("main_tickomic_noti_show_website".equals(action))
            {
                // Don't show the notification again
                pref.edit().putBoolean("main_tickomic_noti_shown", true).apply();

                NotificationManagerCompat.from(context).cancel(100);
                // Start a new activity to open the web page
                Intent webIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Both intents need FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an
                // activity, and the chooser is the intent that actually gets started.
                Intent chooser = Intent.createChooser(webIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
            else if ("main_promo_premium_aktion1_noti_show_later".equals(action))
            {
                // This action stores a separate key and cancels notification 101 instead of 100.
                pref.edit().putBoolean("main_premium_aktion1_show_later", true).apply();
                NotificationManagerCompat.from(context).cancel(101);
            }
        }
    }
}
