/*
 * Lets the user step through a fixed list of nineteen zoom factors, 0.1 to 10, with a seek bar or
 * with plus and minus buttons. The arguments name the preference key and the title. The factor
 * stored for that key, default 1, is snapped to the nearest step, and every step applied through
 * setZoomStep is reported to the parent fragment's MeasureCallback.onResult.
 */
package com.brinolio;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DecimalFormat;

public final class ZoomDialogFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
  /**
   * Seek bar progress is an index into this array, so its maximum is the length minus one.
   */
  private static final float[] zoomFactors = new float[] { .1f, .2f, .3f, .4f, .5f, .6f, .7f, .8f, .9f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f };
  private String zoomKey;
  private SeekBar zoomSeekBar;
  private TextView zoomLabel;
  private View zoomPlusButton;
  private View zoomMinusButton;
  private DecimalFormat zoomFormat;

  // Out-of-range factors fall back to step 9 (factor 1.0).
  private int findZoomIndex(float factor) {
    if(factor < zoomFactors[0] || factor > zoomFactors[zoomFactors.length - 1]) {
      return 9;
    }
    // Scans for the pair that brackets factor and returns the nearer one, with ties going to the
    // upper. For 2.4 the pair is 2.0 and 3.0, and since 0.4 < 0.6 it returns 10.
    int beginIndex = 0;
    while(!(zoomFactors[beginIndex] <= factor && zoomFactors[beginIndex + 1] >= factor)) {
      beginIndex++;
      if(beginIndex == zoomFactors.length - 2) {
        break;
      }
    }
    if((factor - zoomFactors[beginIndex]) < (zoomFactors[beginIndex+1] - factor)) {
      return beginIndex;
    }
    return beginIndex+1;
  }

  private void setZoomStep(int step) {
    // Steps outside the array are ignored, so minus at step 0 and plus at the last step do
    // nothing.
    if(step >= 0 && step < zoomFactors.length) {
      zoomSeekBar.setProgress(step);
      float newZoom = zoomFactors[step];
      Fragment target = getParentFragment();
      if(target instanceof MeasureCallback) {
        ((MeasureCallback) target).onResult(zoomKey, newZoom, true);

      }
      zoomPlusButton.setEnabled(step < zoomFactors.length-1);
      zoomMinusButton.setEnabled(step > 0);
      zoomLabel.setText(zoomFormat.format(newZoom));
    }
  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();
    int movement = 0;
    if(viewId == R.id.minus) {
      movement = -1;
    } else if(viewId == R.id.plus) {
      movement = 1;
    }
    // Any other id gives a movement of 0 and reapplies the current step.
    setZoomStep(zoomSeekBar.getProgress() + movement);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only moves made by the user are applied, since setZoomStep's own setProgress call would
    // otherwise re-enter it.
    if(fromUser) {
      setZoomStep(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FragmentActivity context = getActivity();
    View content = LayoutInflater.from(context).inflate(R.layout.dialog_zoom, null);
    TPApp app = TPApp.getInstance();
    zoomFormat = app.getRatioFormat();
    final Bundle args = getArguments();
    // ZOOM_KEY and ZOOM_TITLE must be set in the arguments, as PerformTestFragment does.
    zoomKey = args.getString(ZoomDialogFragment.ZOOM_KEY);
    float zoomValue = app.getPrefs().getFloat(zoomKey, 1f);
    zoomLabel = content.findViewById(R.id.zoom);
    zoomPlusButton = content.findViewById(R.id.plus);
    zoomMinusButton = content.findViewById(R.id.minus);
    zoomPlusButton.setOnClickListener(this);
    zoomMinusButton.setOnClickListener(this);
    zoomSeekBar = content.findViewById(R.id.zoom_seekbar);
    zoomSeekBar.setMax(zoomFactors.length - 1);
    int currentStep = findZoomIndex(zoomValue);
    zoomSeekBar.setProgress(currentStep);
    zoomSeekBar.setOnSeekBarChangeListener(this);
    // Applies the initial step, which also reports it to the parent right away.
    setZoomStep(currentStep);
    return new AlertDialog.Builder(context)
        .setTitle(args.getInt(ZoomDialogFragment.ZOOM_TITLE))
        .setView(content)
        .setPositiveButton(android.R.string.ok, null)
        .create();

  }


  public static final String ZOOM_KEY = "zoom_key";
  public static final String ZOOM_TITLE = "title";
}
