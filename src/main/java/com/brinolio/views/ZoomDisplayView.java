package com.brinolio.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brinolio.TPApp;

import ui.Alpha;

import java.text.DecimalFormat;

/**
 * Display showing the current zoom factor.
 *
 * The view is made visible ({@link Alpha#set}) when it is updated and
 * hidden again after 2 seconds without further updates.
 */
public final class ZoomDisplayView extends AppCompatTextView {

	/** Formatter for the zoom factor. */
	private DecimalFormat formatter;
	/** Message handler that hides the view after the idle delay. */
	private Handler handler;

	public ZoomDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts invisible until the first setZoomFactor.
		Alpha.set(this, 0);
		formatter = TPApp.getInstance().getRatioFormat();
		// The no-argument Handler binds to the constructing thread's Looper, so the view must be
		// created on a thread that has one, and hiding runs on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
                    // After 2 s without updates: set alpha to 0 (invisible).
					Alpha.set(ZoomDisplayView.this, 0);
					break;
				}
			}
		};
	}
	
	/**
     * Updates the displayed zoom factor and keeps the view visible.
     *
     * @param factor  current zoom factor
     */
	public void setZoomFactor(float factor) {
		setText(formatter.format(factor));
		// Dropping the pending hide restarts the 2000 ms countdown, so the view hides 2 s after
		// the last call.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 2000);
		// Only a fully hidden view is set back to alpha 1.
		if (Alpha.get(this) == 0) {
			// show the view if it is currently hidden
			Alpha.set(this, 1);
		}
	}
	
}
