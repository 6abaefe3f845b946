/*
 * Runs the measurement screen: it starts and stops audio recordings through a child
 * BeatTestFragment, shows that fragment's readouts and diagram, and saves or discards the result.
 * A start goes through requestStart, which checks the record permission and deletes any unsaved
 * measurement, then startRecording and startMeasurement, which stores the new id under
 * unsaved_test until saveTest removes it. Readout, button, flash and diagram updates are posted as
 * numbered messages to one Handler on the main looper, so methods such as flashSignal and
 * finishMeasurement may be called from another thread. Settings such as schlagzahl, lift angle,
 * integration time and axis scales are read from and written to preferences, and a loader fetches
 * the chosen watch's stored values for the paper view.
 */
package com.brinolio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import audio.MeasurementProcess;
import audio.ProcessHelper;

import app.measure.BeatTestFragment;
import app.measure.SaveTestDialogFragment;

import dialogs.PluggedInWarningDialog;

import com.google.android.material.snackbar.Snackbar;
import com.brinolio.process.AudioRecordProcess;
import com.brinolio.process.SignalTracker;
import com.brinolio.views.HebewinkelFragment;
import com.brinolio.views.ScrollingPaperView;

import java.util.Arrays;

public class PerformTestFragment extends BaseChartFragment
    implements SignalTracker.BufferSink,
    LoaderManager.LoaderCallbacks {
  /**
   * Set on each start and cleared by the first checkDeviceWarning, so the microphone warning is
   * checked only once per measurement.
   */
  private boolean deviceCheckPending = true;
  private boolean restartRequested = false;

  private ViewGroup restartGroup;
  private View deviceWarningView;
  private ImageView signalFlash;
  private ImageButton deviceWarningHelp;
  private ImageView signalQuality;
  private Button startButton;
  private View saveTestButton;

  private HebewinkelFragment hebewinkelFragment;
  private BeatTestFragment measurementFragment;
  private Handler messageHandler;
  private Spinner schlagzahlSpinner;
  private int maxIntegrationTime;
  /**
   * Creates the Handler lazily on the main looper, and each msg.what selects one UI task. Code 5
   * refreshes and posts itself again after 1000 ms until code 6 removes it. Code 7 lights the
   * signal flash and posts 8 after 50 ms to turn it off.
   */
  private Handler getMessageHandler() {
    if(messageHandler == null) {
      messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          switch(msg.what) {
            case 1:
              refreshReadouts();
              break;
            case 2:
              updateStartButton();
              break;
            case 3:
              updateViewType();
              break;
            case 4:
              updateDirectionButton();
              break;
            case 5:
              messageHandler.sendEmptyMessageDelayed(5, 1000);
              refreshReadouts();
              break;
            case 6:
              messageHandler.removeMessages(5);
              break;
            case 7:
              messageHandler.sendEmptyMessageDelayed(8, 50);
              signalFlash.setImageLevel(1);
              paperView.requestRedraw();
              break;
            case 8:
              signalFlash.setImageLevel(0);
              break;
            case 9:
              saveTestButton.setEnabled(true);
              break;
            case 10:
              hideRestartGroup();
              break;
            case 11:
              checkDeviceWarning();
              break;
            default:
              break;
          }
        }
      };
    }
    return messageHandler;
  }


  /**
   * Finds the stored schlagzahl's position in schlagzahlen_int by binary search, which needs that
   * array sorted ascending. A value not in the array gives a negative result and falls back to
   * position 0.
   */
  private int getSchlagzahlIndex() {
    int schlagzahl = preferences.getInt("schlagzahl", 0);
    final int[] schlagzahlen = getResources().getIntArray(R.array.schlagzahlen_int);
    int result = Arrays.binarySearch(schlagzahlen, schlagzahl);
    return (result < 0 || result >= schlagzahlen.length) ? 0 : result;
  }

  private long getWatchId() {
    return preferences.getLong("main_watch_id", -1L);
  }

  /**
   * The stored angle is also passed to the measurement.
   */
  private void saveHebewinkel() {
    int angle = hebewinkelFragment.getAngle();
    preferences.edit().putInt("main_hebewinkel", angle).apply();
    measurementFragment.setLiftAngle(angle);
  }

  private void loadWatchData() {
    // Skipped while detached. restartLoader replaces any earlier load for id 0, so the loader
    // reads the current main_watch_id, which is -1 when none is stored.
    if (isAdded()) {
      Bundle args = new Bundle();
      args.putLong("clock_id", getWatchId());
      getLoaderManager().restartLoader(0, args, this);
    }
  }

  private void showMicrophoneError() {
    // The dialog is shown only while active is false.
    if(!active) {
      MicInitErrorDialog dialog = new MicInitErrorDialog();
      dialog.show(getChildFragmentManager(), "init_micro_failed");
    }
  }

  public static final class MicInitErrorDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setTitle(R.string.initialization)
          .setMessage(R.string.microphone_initialization_failed)
          .create();
    }
  }


  /**
   * Prepares and starts one recording. It clears the stored sound files and gives the measurement
   * fragment its integration times and lift angle before startMeasure. It then records the
   * returned id as unsaved_test, so the next start deletes it unless saveTest has removed the key.
   */
  private void startMeasurement(MeasurementProcess process) {
    final Activity activity = getActivity();
    if(activity != null) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    deviceWarningView.setVisibility(View.GONE);
    frequencyView.setText(getString(R.string.no_frequency));
    final float recordingSampleRate = preferences.getFloat("measured_samplerate", 44100.0f);
    // The stored integer is divided by 3600, so 18000 becomes 5.0.
    final float schlagzahl = preferences.getInt("schlagzahl", 0)/3600.0f;
    final long watchId = getWatchId();
    TPApp.getInstance().clearSoundFiles();
    measurementFragment.setIntegrationTimes(preferences.getInt("main_integration_time", 30), maxIntegrationTime);
    // The lift angle shown on the page is the one the new measurement uses.
    measurementFragment.setLiftAngle(preferences.getInt("main_hebewinkel", 520));
    long measurementId = measurementFragment.startMeasure(watchId, recordingSampleRate, process, schlagzahl);
    preferences.edit().putLong("unsaved_test", measurementId).apply();
    onDiagramTypeChanged();
    requestStartButtonUpdate();
    // Re-armed so that the message 11 posted by scheduleUpdates checks the microphone one second
    // after the start.
    deviceCheckPending = true;
    scheduleUpdates();
  }

  /**
   * Acts once per measurement: it clears the flag first, then shows the warning and wires its help
   * button only when the source is an AudioRecordProcess using the internal microphone.
   */
  private void checkDeviceWarning() {
    if(deviceCheckPending) {
      deviceCheckPending = false;
      final MeasurementProcess process = measurementFragment.getSource();
      if(process instanceof AudioRecordProcess) {
        if(ProcessHelper.usesInternalMicrophone((AudioRecordProcess)process) && deviceWarningView != null) {
          deviceWarningView.setVisibility(View.VISIBLE);
          deviceWarningHelp.setOnClickListener(this);
        }
      }
    }
  }

  /**
   * Deletes the measurement stored as unsaved_test, if the key is present, and removes the key so
   * the same id is not deleted twice.
   */
  private void deleteUnsavedTest() {
    if(preferences.contains("unsaved_test")) {
      ClockDatabase database = ClockDatabase.getInstance();
      long id = preferences.getLong("unsaved_test", -1);
      database.deleteMeasurement(id);
      preferences.edit().remove("unsaved_test").apply();
    }
  }

  /**
   * Request code 0 ties this to onRequestPermissionsResult, which calls requestStart again after a
   * grant. While a measurement is busy, a granted call does nothing.
   */
  private void requestStart() {
    Context context = getContext();
    if(context != null) {
      if(androidx.core.content.ContextCompat.checkSelfPermission(context,
                  Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);

      } else {
        if(!measurementFragment.isBusy()) {
          saveTestButton.setEnabled(false);
          signalQuality.setImageLevel(0);
          // A previous measurement that was never saved is dropped before the new one replaces
          // unsaved_test.
          deleteUnsavedTest();
          // The plug warning only informs, and recording starts anyway. batteryReceiver is only
          // set between onStart() and onStop().
          if (batteryReceiver != null && batteryReceiver.isPlugged()) {
            PluggedInWarningDialog dialog = new PluggedInWarningDialog();
            dialog.show(getChildFragmentManager(),"plugged_in_warning");
          }
          startRecording();
        }
      }
    }
  }

  /**
   * Code 5 starts the one-second readout refresh loop, and code 11 checks the device warning one
   * second later.
   */
  private void scheduleUpdates() {
    getMessageHandler().sendEmptyMessage(5);
    getMessageHandler().sendEmptyMessageDelayed(11,1000);
  }

  private void startRecording() {
    // Recording starts only with a recorder in STATE_INITIALIZED. A null recorder or one that
    // failed to initialise shows the microphone error instead.
    AudioRecord recorder = TPApp.createRecorder();
    if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
      startMeasurement(new AudioRecordProcess(recorder));
    } else {
      showMicrophoneError();
    }
  }

  /**
   * Disables the start button until updateStartButton enables it again. It also clears the
   * keep-screen-on flag, hides the restart offer and ends the refresh loop, and it stops the
   * measurement only if it is still busy.
   */
  private void stopMeasurement() {
    startButton.setEnabled(false);
    final Activity activity = getActivity();
    if(activity != null) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    hideRestartGroup();
    signalQuality.setImageLevel(0);
    stopReadoutUpdates();
    if(measurementFragment.isBusy()) {
      measurementFragment.stopMeasure();
    }
  }

  /**
   * Drops the restart offer: it clears the pending notification as well as hiding the group. Used
   * by stopMeasurement, cancel_restart and message 10.
   */
  private void hideRestartGroup() {
    restartRequested = true;
    measurementFragment.clearPendingNotify();
    restartGroup.setVisibility(View.GONE);
  }

  /**
   * Formats the measurement fragment's current values into the readout views. It does nothing
   * while the fragment is detached.
   */
  private void refreshReadouts() {
    if (isAdded()) {
      beatErrorView.setText(beatErrorFormat.format(measurementFragment.getRate()));
      int processStep = measurementFragment.getDetectorMode();
      // The beat error text appears only when editing is allowed and detector mode is 0. A
      // negative value leaves the field empty, and the other cases show a dash.
      if(canEdit() && processStep == 0) {
        float timeSeconds = measurementFragment.getBeatError();
        String formattedTime = timeSeconds >= 0 ? abfallfehlerFormat.format(timeSeconds) : "";
        abfallfehlerView.setText(formattedTime);
      } else {
        abfallfehlerView.setText("-");
      }
      if(isActivityReady() && processStep == 0) {
        int amplitude = measurementFragment.getAmplitude();
        // An amplitude of 0 or less shows a dash.
        balanceAmplitudeView.setText(amplitude > 0 ? amplitudeFormat.format(amplitude) : "-");
      } else {
        balanceAmplitudeView.setText("-");
      }
      if(measurementFragment.getBeatsPerHour() > 0) {
        frequencyView.setText(bphFormat.format(measurementFragment.getBeatsPerHour()));
      } else {
        frequencyView.setText(R.string.no_frequency);
      }
      int signalQualityLevel = 0;
      // ici on calcule si c'est bon,
      final int stepCount = measurementFragment.getStepCount();
      final int currentSpeed = measurementFragment.getSignalLevel();
      // Signal levels 0 to 3 map to image levels 1 to 5, and levels 2 and 3 go one step higher
      // when stepCount is not 0. For example, level 3 with stepCount 0 gives 4. Any other signal
      // level keeps image level 0.
      switch(currentSpeed) {
        case 0:
          signalQualityLevel = 1;
          break;
        case 1:
          signalQualityLevel = 2;
          break;
        case 2:
          signalQualityLevel = stepCount == 0 ? 2 : 3;
          break;
        case 3:
          signalQualityLevel = stepCount == 0 ? 4 : 5;
          break;
      }

      signalQuality.setImageLevel(signalQualityLevel);
    }
  }

  private void stopReadoutUpdates() {
    // Code 6 removes the pending code 5 messages, which ends the refresh loop.
    getMessageHandler().sendEmptyMessage(6);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loads the selected watch's data once the activity exists.
    loadWatchData();
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    // Keeps references to child fragments as they attach. The measurement fragment is also looked
    // up by tag in onViewCreated, and hebewinkelFragment stays null if no such child attaches.
    if(fragment instanceof HebewinkelFragment) {
      hebewinkelFragment = (HebewinkelFragment) fragment;
    } else if(fragment instanceof BeatTestFragment) {
      measurementFragment = (BeatTestFragment)fragment;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_perform_test, container, false);
  }

  public void flashSignal() {
    // May be called off the main thread, because the flash is drawn by message 7 on the main
    // looper.
    getMessageHandler().sendEmptyMessage(7);
  }

  /**
   * Non-null only between onStart(), which registers it, and onStop(), which unregisters it.
   */
  private BatteryStatusReceiver batteryReceiver;

  // Loads the stored values of the selected watch in the background.
  private static final class WatchDataLoader extends androidx.loader.content.AsyncTaskLoader {
    private final long watchId;
    /**
     * The last loaded result. It is delivered at once on the next start of loading and cleared on
     * cancel or reset.
     */
    private ContentValues cachedValues;

    WatchDataLoader(final Context context, final long watchId) {
      super(context);
      this.watchId = watchId;
    }

    @Override
    public void onCanceled(Object data) {
      clearCachedValues((ContentValues) data);
    }

    @Override
    public ContentValues loadInBackground() {
       // Runs on the loader's background thread and caches the result for onStartLoading.
       cachedValues = ClockDatabase.getInstance().getClockValues(watchId);
      return cachedValues;
    }

    public void clearCachedValues(final ContentValues values) {
      cachedValues = null;
    }

    @Override
    protected void onReset() {
      super.onReset();
      cachedValues = null;
    }

    @Override
    protected void onStartLoading() {
      // Delivers cached values at once, then calls forceLoad() when takeContentChanged() is true or nothing is cached yet.
      if(cachedValues != null) {
        deliverResult(cachedValues);
      }

      if(takeContentChanged() || cachedValues == null) {
        forceLoad();
      }
    }

    @Override
    protected void onStopLoading() {
      // Stopping cancels any load in progress but keeps the cache.
      cancelLoad();
    }
  }
  public void showWatchData(final androidx.loader.content.Loader loader, final ContentValues values) {
    // Passes the loaded values to the paper view, and does nothing before that view exists.
    if(paperView != null) {
      paperView.setWatchData(values);
    }
  }

  /**
   * Removing unsaved_test here stops deleteUnsavedTest from deleting a measurement once it has
   * been saved. The measurement goes to the watch chosen in the save dialog.
   */
  public void saveTest(long id, String comment, long clockId) {
    // The save button stays disabled until message 9 enables it again.
    saveTestButton.setEnabled(false);

    ClockDatabase db = ClockDatabase.getInstance();
    db.setComment(id, comment);
    db.setMeasurementClock(id, clockId);
    preferences.edit().remove("unsaved_test").apply();
    final FragmentActivity activity = getActivity();
    // The review prompt is checked only when the host is a BeatErrorActivity.
    if(activity instanceof BeatErrorActivity) {
      ((BeatErrorActivity) activity).checkReviewPrompt();
    }
  }

  @Override
  public void accept(ScrollingPaperView.DataSource source) {

  }

  @Override
  public void onResult(String key, float value, boolean scrollRelevant) {
    // Stores each result under its key. When scrollRelevant is true, it applies the value to the
    // paper view only for the two axis-scale keys, and it sets the zoom view's factor for every
    // key. ZoomDialogFragment calls this with true on each step change.
    preferences.edit().putFloat(key, value).apply();
    if(scrollRelevant) {
      if("main_x_axis_scale".equals(key)) {
        paperView.setXScale(value);
      } else if("main_y_axis_scale".equals(key)) {
        paperView.setYScale(value);
      }
    }
    zoomView.setZoomFactor(value);

  }

  @Override
  public int getViewType() {
    return 1;
  }
  void requestDiagramUpdate() {
    // Message 4 refreshes the direction button on the main thread.
    getMessageHandler().sendEmptyMessage(4);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Only code 0, used by requestStart, is handled here. A grant runs requestStart again, and a
    // denial or an empty result shows an indefinite snackbar when the view exists.
    if(requestCode == 0) {
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        requestStart();
      } else {
        View view = getView();
        if(view != null) {
          Snackbar.make(view,
                              R.string.record_audio_perm_denied, Snackbar.LENGTH_INDEFINITE)
              .show();
        }
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader loader) {

  }

  /**
   * The plug state checked in requestStart comes from the receiver registered here. onStop() releases
   * it again.
   */
  @Override
  public void onStart() {
    super.onStart();
    Context context = getActivity();
    if (context != null) {
      MediaReceiver.registerButton(context);
      batteryReceiver = new BatteryStatusReceiver();
      context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
  }

  @Override
  public void onStop() {
    // Setting the receiver to null makes requestStart skip the plug warning while the fragment is
    // stopped.
    super.onStop();
    final Context context = getActivity();
    if (context != null) {
      MediaReceiver.unregisterButton(context);
      if (batteryReceiver != null) {
        context.unregisterReceiver(batteryReceiver);
        batteryReceiver = null;
      }
    }
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Binds views and listeners, restores the spinner and angle choices from preferences, reuses
    // or creates the measurement child fragment, and finally queues the initial display updates.
    super.onViewCreated(view, savedInstanceState);
    restartGroup = view.findViewById(R.id.restart_group);
    signalQuality = view.findViewById(R.id.signal_quality);
    signalFlash = view.findViewById(R.id.signal_flash);
    saveTestButton = view.findViewById(R.id.save_test);
    startButton = view.findViewById(R.id.start);
    deviceWarningView = view.findViewById(R.id.device_warning);
    deviceWarningHelp = view.findViewById(R.id.device_warning_help);
    startButton.setOnClickListener(this);
    view.findViewById(R.id.restart).setOnClickListener(this);
    view.findViewById(R.id.cancel_restart).setOnClickListener(this);
    view.findViewById(R.id.sleep_hint_group).setOnClickListener(this);
    final View extrasView = view.findViewById(R.id.toggle_extras);
    if(extrasView != null) {
      extrasView.setOnClickListener(this);
    }
    saveTestButton.setOnClickListener(this);
    startButton.setOnClickListener(this);
view.findViewById(R.id.get_pro_upgrade).setOnClickListener(this);
    // Save is enabled only while an unsaved measurement id is still stored.
    saveTestButton.setEnabled(preferences.contains("unsaved_test"));
//定义下拉列表

    schlagzahlSpinner = view.findViewById(R.id.schlagzahl);
    schlagzahlSpinner.setSelection(getSchlagzahlIndex());
    //添加事件Spinner事件监听
    schlagzahlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final int[] schlagzahlen = getResources().getIntArray(R.array.schlagzahlen_int);
        // An out-of-range position falls back to the first entry.
        if(position < 0 || position >= schlagzahlen.length) {
          position = 0;
        }
        int selected = schlagzahlen[position];
        preferences.edit().putInt("schlagzahl", selected).apply();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Reuses the child added under the tag measurement, so a recreated view keeps the existing
    // measurement. A new one is added only if none exists.
    measurementFragment = (BeatTestFragment) getChildFragmentManager().findFragmentByTag("measurement");
    if(measurementFragment == null) {
      measurementFragment = new BeatTestFragment();
      getChildFragmentManager().beginTransaction().add(measurementFragment, "measurement").commit();
    }
    if(hebewinkelFragment != null) {
      hebewinkelFragment.setAngle(preferences.getInt("main_hebewinkel", 520));
      // Each angle change is saved and passed on to the measurement.
      hebewinkelFragment.setChangeListener(() -> saveHebewinkel());
    }
    final int[] integrationTimes = getResources().getIntArray(R.array.integration_times_int);
    // The last entry of integration_times_int is the second argument of every setIntegrationTimes call.
    maxIntegrationTime = integrationTimes[integrationTimes.length-1];
    //添加事件Spinner事件监听
    integrationTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Out-of-range positions are ignored. A valid choice updates both the measurement and the
        // preference.
        if(position >= 0 && position < integrationTimes.length) {
          int selected = integrationTimes[position];
          measurementFragment.setIntegrationTimes(selected, maxIntegrationTime);
          preferences.edit().putInt("main_integration_time", selected).apply();
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // binarySearch needs integration_times_int sorted ascending. For a stored value not in the
    // array, -index-1 is its insertion point, so the first larger entry is selected.
    int index = Arrays.binarySearch(integrationTimes, preferences.getInt("main_integration_time", 30));
    integrationTimeSpinner.setSelection(index < 0 ? -index - 1 : index);
    loadData();
    requestStartButtonUpdate();
    onDiagramTypeChanged();
    requestDiagramUpdate();
    // The refresh loop is restarted only if the measurement is already running.
    if(measurementFragment.isRunning()) {
      scheduleUpdates();
    }
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
    showWatchData(loader, (ContentValues) data);
  }

  @Override
  void updateViews() {
    // Reloads the watch data on each update and enables the integration spinner only when editing
    // is allowed.
    super.updateViews();
    loadWatchData();
    View root = getView();
    if(root != null) {
      integrationTimeSpinner.setEnabled(canEdit());
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatches clicks from this fragment's views by id. The start button calls stopMeasurement
    // while the measurement is busy and requestStart otherwise.
    int viewId = v.getId();
    if(viewId == R.id.start) {
      if(measurementFragment.isBusy()) {
        stopMeasurement();
      } else {
        requestStart();
      }
    } else if(viewId == R.id.time_axis) {
      // Opens the zoom dialog for the x-axis key, and the chosen factor comes back through
      // onResult.
      Bundle args = new Bundle();
      args.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_time_axis_scale_factor);
      args.putString(ZoomDialogFragment.ZOOM_KEY, "main_x_axis_scale");
      ZoomDialogFragment dialogFragment = new ZoomDialogFragment();
      dialogFragment.setArguments(args);
      dialogFragment.show(getChildFragmentManager(), "zoom_time");
    } else if(viewId == R.id.data_axis) {
      Bundle args = new Bundle();
      args.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_data_axis_scale_factor);
      args.putString(ZoomDialogFragment.ZOOM_KEY, "main_y_axis_scale");
      ZoomDialogFragment dialogFragment = new ZoomDialogFragment();
      dialogFragment.setArguments(args);
      dialogFragment.show(getChildFragmentManager(), "zoom_data");
    } else if  (viewId == R.id.restart)  {
      // Unlike cancel_restart, this ends the current measurement through onMeasureEnd after hiding
      // the offer.
      measurementFragment.clearPendingNotify();
      restartGroup.setVisibility(View.GONE);
      measurementFragment.onMeasureEnd();
    } else if (viewId == R.id.cancel_restart) {
      hideRestartGroup();
    } else if (viewId == R.id.sleep_hint_group) {
      Activity current = getActivity();
      if (current != null) {
        current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        measurementFragment.onMeasureStart();
      }
    } else if(viewId == R.id.direction) {
      // Flips the stored direction between 0 and 1, then refreshes the direction button.
      int direction = preferences.getInt("main_diagram_direction", 0) == 0 ? 1 : 0;
      preferences.edit().putInt("main_diagram_direction", direction).apply();
      requestDiagramUpdate();
    } else if (viewId == R.id.toggleToolbar) {
      toolbarView.setVisibility(toolbarView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    } else if(viewId == R.id.toggle_extras) {
      View view = getView();
      if(view != null) {
        View ev = view.findViewById(R.id.main_extras);
        ev.setVisibility((ev.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
      }
    } else if(viewId == R.id.save_test) {
      // show save dialog
      if(!active) {
        // Saving needs isActivityReady, and otherwise the purchase dialog opens. The dialog gets
        // the current watch id and the unsaved id, which is -1 when none is stored.
        if(isActivityReady()) {
          SaveTestDialogFragment fragment = new SaveTestDialogFragment();
          Bundle args = new Bundle();
          args.putLong("clock_id", getWatchId());
          args.putLong("measurement_id", preferences.getLong("unsaved_test", -1));
          fragment.setArguments(args);
          fragment.show(getChildFragmentManager(), "std");
        } else {
          showPurchaseDialog();
        }
      }
    } else if(viewId == R.id.get_pro_upgrade) {
      final FragmentActivity activity = getActivity();
      if(activity instanceof BeatErrorActivity) {
        ((BeatErrorActivity) activity).showPurchaseDialog();
      }
    } else if(viewId == R.id.device_warning_help) {
      new AlertDialog.Builder(v.getContext())
          .setTitle(R.string.help)
          .setMessage(R.string.internal_mic_warning_explanation)
          .setPositiveButton(android.R.string.ok, null)
          .show();
    }
  }

  @Override
  public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
    // clock_id comes from the arguments built in loadWatchData. A missing key would read as 0.
    return new WatchDataLoader(getContext(), args.getLong("clock_id"));
  }

  public void finishMeasurement() {
    // Ends the display side of a measurement: it stops the refresh loop, updates the start button,
    // enables save and hides the restart group. Each step is posted to the main-looper handler, so
    // it may be called from another thread.
    stopReadoutUpdates();
    requestStartButtonUpdate();
    getMessageHandler().sendEmptyMessage(9);
    getMessageHandler().sendEmptyMessage(10);
  }

  @Override
  public int amplitudeAt(long currentTime) {
    // The chart callbacks delegate to the measurement fragment. beatErrorAt returns getRateAt and
    // abfallfehlerAt returns getBeatErrorAt, matching the pairing used in refreshReadouts.
    return measurementFragment.getAmplitudeAt(currentTime);
  }

  @Override
  public float beatErrorAt(long currentTime) {
    return measurementFragment.getRateAt(currentTime);
  }

  @Override
  public float abfallfehlerAt(long currentTime) {
    return measurementFragment.getBeatErrorAt(currentTime);
  }



  @Override
  public void loadData() {
    getMessageHandler().sendEmptyMessage(1);
  }

  private void updateStartButton() {
    if(isAdded()) {
      // Uses isRunning, so the schlagzahl spinner is locked and the button reads stop while a
      // measurement runs. It also re-enables the button that stopMeasurement disabled.
      final boolean isBusy = measurementFragment.isRunning();
      schlagzahlSpinner.setEnabled(!isBusy);
      startButton.setEnabled(true);
      startButton.setText(isBusy ? R.string.stop_measurement : R.string.start_measurement);
    }
  }

  private void updateViewType() {
    if(isAdded()) {
      final int viewType = preferences.getInt("main_view_type", 0);
      // View type 2 without isActivityReady is refused with a toast, and the spinner is reset to
      // entry 0.
      if(viewType == 2  && !isActivityReady()) {
        Toast.makeText(getContext(), R.string.waveform_is_premium_only, Toast.LENGTH_LONG).show();
        diagramTypeSpinner.setSelection(0);
      } else {
        paperView.setDataWithColors(measurementFragment.getPaperRange(viewType), measurementFragment.getColorIndexes());
        // setDataWithColors drops the scroll listener, so the auto-scroll back to the newest data
        // is set again after it.
        paperView.setXScrollListener(new ScrollingPaperView.ScrollListener() {
          @Override
          public void onViewportChanged(long viewStartTime, long viewEndTime) {

          }

          @Override
          public boolean isAutoScrollEnabled() {
            return true;
          }
        });
      }
    }
  }

  @Override
  public void onDiagramTypeChanged() {
    getMessageHandler().sendEmptyMessage(3);
  }

  private void requestStartButtonUpdate() {
    getMessageHandler().sendEmptyMessage(2);
  }
}
