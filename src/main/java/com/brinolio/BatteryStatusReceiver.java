/*
 * Tracks whether the device is on external power, using battery broadcasts that carry
 * EXTRA_PLUGGED. pluggedState stays null until the first such broadcast arrives, so isPlugged
 * reports false before then.
 */
package com.brinolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryStatusReceiver extends BroadcastReceiver {
	private Boolean pluggedState = null;
	public boolean isPlugged() {
		return pluggedState != null && pluggedState;
	}
	@Override public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
			// EXTRA_PLUGGED is 0 on battery and a nonzero power-source code otherwise, so any
			// source counts as plugged.
			boolean plugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
			if (pluggedState == null || !pluggedState.equals(plugged))
				pluggedState = plugged;
		}
	}
}
