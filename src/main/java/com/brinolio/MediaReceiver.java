/*
 * Registers or unregisters this receiver with the audio service for media-button events, and on a
 * media-button broadcast reads the key code from the attached key event.
 */
package com.brinolio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Receives the system media button events.
 */
public final class MediaReceiver extends BroadcastReceiver {

    public static void unregisterButton(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When no audio service is returned, registration is skipped without error.
        if (manager != null) {
            manager.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaReceiver.class));
        }
    }
    public static void registerButton(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            // The component is named from the given context, so the same receiver class is
            // registered whichever context calls this.
            manager.registerMediaButtonEventReceiver(new ComponentName(context, MediaReceiver.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, as is a broadcast that carries no key event extra.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                int action = event.getKeyCode();
            }
        }
    }
}
