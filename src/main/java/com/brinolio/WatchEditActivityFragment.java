/*
 * Edits one watch record in a form. Its views are indexed in fieldViews, filled from a
 * ContentValues row by populateFields and read back by collectValues. savedValues holds the last
 * loaded or saved snapshot, and each edit calls updateButtons, which enables Apply and Cancel only
 * when hasChanges finds a difference and isEditable allows it. Loading needs both the inflated
 * view and the angle and currency child fragments, which attachChild records. Apply writes through
 * ClockDatabase and sets the activity result, while photos and imported images go through
 * launchers registered in a lifecycle observer and are shown from the activity-scoped
 * WatchViewModel.
 */
package com.brinolio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brinolio.views.CurrencyFragment;
import com.brinolio.views.HebewinkelFragment;

import app.photo.InstallCameraAppDialog;
import app.photo.PhotoFolder;
import app.photo.PhotoManagerDialog;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Also the click listener for every button in the form; onClick dispatches on the view id.
 */
public class WatchEditActivityFragment extends Fragment implements View.OnClickListener {

	/**
	 * Keyed by layout id and filled in onViewCreated; every reader casts the entry to its widget
	 * type, so the collect and populate methods only work after the view exists.
	 */
	private final SparseArray fieldViews = new SparseArray<>();
	/**
	 * True once both child fragments are set; collectValues and populateFields dereference both,
	 * so loading waits for this flag.
	 */
	private boolean childrenReady = false;
	/**
	 * While false, hasChanges reports no change. loadWatch clears it during populateFields because
	 * the listeners fire on every setText and would otherwise compare against the previous watch's
	 * snapshot.
	 */
	private boolean viewReady = false;
	/**
	 * -1 means no database row yet; the photo buttons stay disabled and reloadImages does nothing.
	 */
	private long watchId = -1l;
	private ContentValues savedValues;
	private HebewinkelFragment hebewinkelFragment;
	private CurrencyFragment currencyFragment;
	private WatchViewModel viewModel;
	/**
	 * Shared by the date click and its callback: set from the button's tag or now, then only year,
	 * month and day are overwritten, so the earlier time of day is kept.
	 */
	private final Time pickedTime = new Time();
	private ImageLauncherObserver imageLauncher;
	/**
	 * Set by PhotoSourceDialogFragment just before the camera starts and read by onPhotoTaken once
	 * the result arrives.
	 */
	private File photoFile;

	/**
	 * Yields the 1/0 stored in the boxed, papiere and revisions_belege columns; populateFields
	 * treats only 1 as checked.
	 */
	private int isCheckboxChecked(int id) {
		return  ((CheckBox) fieldViews.get(id)).isChecked() ? 1 : 0;
	}

	/**
	 * Uses the same keys as collectValues; both dates start at the current time, and the angle of
	 * 520 matches the fallback in populateFields.
	 */
	public static ContentValues createDefaultValues() {
		final ContentValues cv = new ContentValues(14);
		cv.put("hersteller", "");
		cv.put("modell", "");
		cv.put("gehaeuserev", "");
		cv.put("gehaeusematerial", 0);
		cv.put("hebewinkel", 520);
		cv.put("seriennr", "");
		cv.put("kaliber", "");
		cv.put("modelldatum", System.currentTimeMillis());
		cv.put("preis", 0);
		cv.put("waehrung", defaultCurrency());
		cv.put("boxed", 0);
		cv.put("papiere", 0);
		cv.put("revisions_datum", System.currentTimeMillis());
		cv.put("revisions_belege", 0);
		cv.put("beschreibung", "");
		return cv;
	}

	/**
	 * Trimming means a trailing space is not an edit: "Omega " and "Omega" compare equal in
	 * hasChanges.
	 */
	private String getTrimmedText(int id) {
		return ((EditText) fieldViews.get(id)).getText().toString().trim();
	}

	/**
	 * Dates come from the button tags, not the button text. The ternary unboxes to long, so a
	 * missing tag is stored as a Long 0 and equals in hasChanges compares like types.
	 */
	private ContentValues collectValues() {
		final ContentValues cv = new ContentValues();
		cv.put("hersteller", getTrimmedText(R.id.manufacturer));
		cv.put("modell", getTrimmedText(R.id.model));
		cv.put("gehaeuserev", getTrimmedText(R.id.gehaeuse_ref));
		cv.put("gehaeusematerial", ((Spinner) fieldViews.get(R.id.material)).getSelectedItemPosition());
		cv.put("hebewinkel", hebewinkelFragment.getAngle());
		cv.put("seriennr", getTrimmedText(R.id.seriennummer));
		cv.put("kaliber", getTrimmedText(R.id.kaliber));
		final Long tag = (Long) ((View) fieldViews.get(R.id.datum)).getTag();
		cv.put("modelldatum", tag != null ? tag : 0);
		cv.put("preis", currencyFragment.getAmount());
		cv.put("waehrung", currencyFragment.getCurrencyCode());
		cv.put("boxed", isCheckboxChecked(R.id.box));
		cv.put("papiere", isCheckboxChecked(R.id.papiere));
		final Long ltag = (Long) ((View) fieldViews.get(R.id.letzte_revision)).getTag();
		cv.put("revisions_datum", ltag != null ? ltag : 0);
		cv.put("revisions_belege", isCheckboxChecked(R.id.revisions_belege));
		cv.put("beschreibung", getTrimmedText(R.id.beschreibung));
		return cv;
	}

	/**
	 * In a two-pane layout the parent WatchListFragment decides; in WatchEditActivity the upgrade
	 * state decides; in any other host editing is off and Apply and Cancel stay disabled.
	 */
	private boolean isEditable() {
		final Fragment masterPane = getParentFragment();
		if (masterPane != null) {
			return ((WatchListFragment) masterPane).canEdit();
		}
		final FragmentActivity activity = getActivity();
		if (activity instanceof WatchEditActivity)
			return ((WatchEditActivity) activity).isUpgradeShown();
		else
			return false;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Registered before the view is inflated, so child fragments attached while the layout is
		// built reach attachChild.
		getChildFragmentManager().addFragmentOnAttachListener(this::onChildAttached);
	}

	private void onChildAttached(FragmentManager fragmentManager, Fragment childFragment) {
		attachChild(childFragment);
	}

	/**
	 * Children are told apart by their container id; both get updateButtons as change listener, so
	 * angle and price edits enable Apply like the plain fields.
	 */
	public void attachChild(Fragment childFragment) {
		if (childFragment.getId() == R.id.watch_hebewinkel) {
			hebewinkelFragment = (HebewinkelFragment) childFragment;
			hebewinkelFragment.setChangeListener(this::updateButtons);
		} else if (childFragment.getId() == R.id.price) {
			currencyFragment = (CurrencyFragment) childFragment;
			currencyFragment.setChangeListener(this::updateButtons);
		}
		// Attach order does not matter; the flag turns on only when the second child arrives.
		if (hebewinkelFragment != null && currencyFragment != null) {
			childrenReady = true;
		}
	}

	void reloadImages() {
		if (watchId != -1l)
			viewModel.loadImages(watchId);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Restores the id and the baseline here; the current edits under "kcv" are applied later
		// in onViewCreated, once the field map exists.
		if (savedInstanceState != null) {
			watchId = savedInstanceState.getLong("clock_id", -1l);
			savedValues = savedInstanceState.getParcelable("kuv");
		}
		return inflater.inflate(R.layout.fragment_watch_edit, container, false);
	}

	/**
	 * A null or zero time clears the button's text and tag. collectValues reads the tag, so a
	 * button without a date yields 0.
	 */
	protected void setDateButton(Button button, Long millis) {
		if (millis != null && 0 != millis) {
			button.setText(DateUtils.formatDateTime(getContext(),
					millis,  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_ABBREV_ALL));
			button.setTag(millis);
		} else {
			button.setText("");
			button.setTag(null);
		}
	}

	/**
	 * Loading is deferred until both child fragments are attached. Before that, only the id is
	 * recorded, and onViewCreated loads a saved watch's id.
	 */
	void setWatchId(long id) {
		watchId = id;
		if (childrenReady) {
			loadWatch(watchId);
		}
	}

	/**
	 * Compares the live form with the snapshot key by key. Example: saved model "Omeg", typed
	 * "Omega", so equals fails and true is returned.
	 */
	boolean hasChanges() {
		if (viewReady && savedValues != null) {
			final ContentValues cv = collectValues();
			// Both maps normally come from collectValues and hold the same 15 keys; if the sizes
			// differ, no change is reported.
			if (cv.size() == savedValues.size()) {
				final String[] kvs = {
						"hersteller",
						"modell",
						"gehaeuserev",
						"gehaeusematerial",
						"seriennr",
						"kaliber",
						"modelldatum",
						"preis",
						"waehrung",
						"boxed",
						"papiere",
						"revisions_datum",
						"revisions_belege",
						"beschreibung",
						"hebewinkel"
				};
				for (String kv : kvs) {
					boolean changed;
					try {
						// A key absent from the live values makes get return null and throws here,
						// which counts as a change; a key absent only from savedValues makes
						// equals false.
						changed = !cv.get(kv).equals(savedValues.get(kv));
					}
					catch(NullPointerException ex) {
						return true;
					}
					if (changed)
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Three entries: the id and baseline, read back in onCreateView, and the current edits,
		// read in onViewCreated.
		outState.putLong("clock_id", watchId);
		outState.putParcelable("kuv", savedValues);
		outState.putParcelable("kcv", collectValues());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Scoped to the activity, so it outlives this fragment's view and is shared with anything
		// else that takes WatchViewModel from the same activity.
		viewModel = new ViewModelProvider(this.requireActivity()).get(WatchViewModel.class);
		viewModel.setWatchId(watchId);
		// The observers are bound to the view lifecycle, so they stop when the view is destroyed
		// and are added anew on each onViewCreated.
		viewModel.getSaveSucceeded().observe(getViewLifecycleOwner(), o -> onSaveSucceeded((Boolean) o));
		viewModel.getError().observe(getViewLifecycleOwner(), e -> showError((Exception) e));
		viewModel.getManageImagesEnabled().observe(getViewLifecycleOwner(), v -> setManageImagesEnabled((Boolean) v));
		viewModel.getImages().observe(getViewLifecycleOwner(), l -> showImages((ArrayList<Bitmap>) l));
		// The observer is added after the fragment's own onCreate; the lifecycle brings a new
		// observer up to the current state, so its onCreate runs at once and the launchers exist
		// before any click.
		imageLauncher = new ImageLauncherObserver(requireActivity().getActivityResultRegistry());
		getLifecycle().addObserver(imageLauncher);
		// The listener loop below wires only EditText, CheckBox and Spinner; the price and angle
		// children report through attachChild, and the two date buttons through onClick.
		final int[] ids = {
				R.id.manufacturer,
				R.id.model,
				R.id.gehaeuse_ref,
				R.id.seriennummer,
				R.id.kaliber,
				R.id.price,
				R.id.beschreibung,
				R.id.box,
				R.id.papiere,
				R.id.revisions_belege,
				R.id.datum,
				R.id.letzte_revision,
				R.id.material,
				R.id.watch_hebewinkel
		};
		for(int id : ids)	{
			fieldViews.put(id, view.findViewById(id));
		}
		// One watcher serves every text field, since each change only needs a re-check of the
		// buttons.
		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateButtons();
			}
		};
		final CompoundButton.OnCheckedChangeListener checkedChangeListener =
				(compoundButton, checked) -> onCheckChanged(compoundButton, checked);
		for(int id : ids) {
			View v = (View) fieldViews.get(id);
			if (v instanceof EditText) {
				EditText et = (EditText) v;
				et.addTextChangedListener(textWatcher);
			}
			else if (v instanceof CheckBox) {
				((CheckBox) v).setOnCheckedChangeListener(checkedChangeListener);
			}
			else if (v instanceof Spinner) {
				((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						updateButtons();
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
		}
		((TextView) view.findViewById(R.id.images)).setText(getString(R.string.images, 0));
		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.apply_changes).setOnClickListener(this);
		view.findViewById(R.id.click_interceptor).setOnClickListener(this);
		view.findViewById(R.id.take_photo).setOnClickListener(this);
		view.findViewById(R.id.import_image).setOnClickListener(this);
		view.findViewById(R.id.manage_images).setOnClickListener(this);
		view.findViewById(R.id.datum).setOnClickListener(this);
		view.findViewById(R.id.letzte_revision).setOnClickListener(this);
		// After recreation the form was already in use, so the overlay is removed and the unsaved
		// edits are put back.
		if (savedInstanceState != null) {
			view.findViewById(R.id.click_interceptor).setVisibility(View.GONE);
			final ContentValues cv = savedInstanceState.getParcelable("kcv");
			if (cv != null)
				populateFields(cv);
		}
		// On a fresh start the baseline is whatever the layout shows; a later loadWatch replaces
		// it.
		if (savedValues == null) {
			savedValues = collectValues();
		}
		// Only now may hasChanges compare, since the field map and the baseline both exist.
		viewReady = true;
		// An id handed over by setWatchId before the view existed is loaded now.
		if (savedInstanceState == null && watchId != -1l)
			loadWatch(watchId);
	}

	private void setCheckbox(int id, boolean checked) {
		final CheckBox chb = (CheckBox) fieldViews.get(id);
		chb.setChecked(checked);
	}

	private void setFieldText(int id, String value) {
		final EditText et = (EditText) fieldViews.get(id);
		et.setText(value);
	}

	/**
	 * Changes only the descendants, not the group itself, walking nested groups depth first.
	 */
	private void setEnabledRecursive(ViewGroup vg, boolean enabled) {
		final int count = vg.getChildCount();
		for (int i = 0; i < count; ++i) {
			final View ch = vg.getChildAt(i);
			ch.setEnabled(enabled);
			if (ch instanceof ViewGroup)
				setEnabledRecursive((ViewGroup) ch, enabled);
		}
	}

	/**
	 * Null values fall back to price 0, spinner position 0 and angle 520; dates of null or 0 clear
	 * the button. Needs both child fragments attached.
	 */
	private void populateFields(ContentValues watchValues) {
		setFieldText(R.id.manufacturer, watchValues.getAsString("hersteller"));
		setFieldText(R.id.model, watchValues.getAsString("modell"));
		setFieldText(R.id.gehaeuse_ref, watchValues.getAsString("gehaeuserev"));
		setFieldText(R.id.seriennummer, watchValues.getAsString("seriennr"));
		setFieldText(R.id.kaliber, watchValues.getAsString("kaliber"));
		setFieldText(R.id.beschreibung, watchValues.getAsString("beschreibung"));
		Float preis = watchValues.getAsFloat("preis");
		currencyFragment.setAmountAndCode(preis != null ? preis : 0,
				watchValues.getAsString("waehrung"));
		Integer boxed = watchValues.getAsInteger("boxed");
		Integer papiere = watchValues.getAsInteger("papiere");
		Integer revisionsBelege = watchValues.getAsInteger("revisions_belege");
		setCheckbox(R.id.box,boxed != null && 1 == boxed);
		setCheckbox(R.id.papiere,papiere != null && 1 == papiere);
		setCheckbox(R.id.revisions_belege,revisionsBelege != null && 1 == revisionsBelege);
		setDateButton((Button) fieldViews.get(R.id.datum), watchValues.getAsLong("modelldatum"));
		setDateButton((Button) fieldViews.get(R.id.letzte_revision),
				watchValues.getAsLong("revisions_datum"));
		Integer material = watchValues.getAsInteger("gehaeusematerial");
		((Spinner) fieldViews.get(R.id.material)).setSelection(material != null ? material : 0);
		Integer angle = watchValues.getAsInteger("hebewinkel");
		hebewinkelFragment.setAngle(angle != null ? angle : 520);
	}

	/**
	 * The values go into the extra named "clock_id" and the row id under BaseColumns._ID; it runs
	 * on load and on save, so the caller receives the record shown last.
	 */
	private void setResultValues(ContentValues watchValues) {
		Intent i = new Intent();
		i.putExtra("clock_id", watchValues);
		i.putExtra(BaseColumns._ID, watchId);
		final Activity activity = getActivity();
		if (activity != null)
			activity.setResult(Activity.RESULT_OK, i);
	}

	/**
	 * The baseline and result are taken before validation; a model that is empty after trimming,
	 * such as "  ", shows the error dialog and skips the database write.
	 */
	private void saveWatch() {
		savedValues = collectValues();
		setResultValues(savedValues);
		if (savedValues.getAsString("modell").length() > 0) {
			// With watchId -1 saveClock receives -1 and returns the id it stores under; from then
			// on the photo buttons are enabled.
			watchId = ClockDatabase.getInstance().saveClock(watchId, savedValues);
			final View v = getView();
			if (v != null) {
				updatePhotoButtons(v);
				v.findViewById(R.id.apply_changes).setEnabled(false);
				v.findViewById(R.id.cancel).setEnabled(false);
			}
		}
		else {
			final Context c = getContext();
			if (c != null) {
				final AlertDialog.Builder mb = new AlertDialog.Builder(c);
				mb.setTitle(R.string.fehler).setMessage(R.string.msg_modell_fehlt)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}
		// The parent list reloads whether or not the row was written.
		final Fragment masterPane = getParentFragment();
		if (masterPane instanceof WatchListFragment)
			((WatchListFragment) masterPane).reloadWatches();
	}

	private static String defaultCurrency() {
		try {
			// A default locale with no supported country makes getInstance throw, so the US code
			// is used instead.
			return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		}
		catch(Exception ex) { // getInstance(Locale.getDefault()).getCurrencyCode() does not always work
			return Currency.getInstance(Locale.US).getCurrencyCode();
		}
	}

	/**
	 * The Boolean is not inspected; any emitted value reloads the images and the list.
	 */
	private void onSaveSucceeded(Boolean saved) {
		onSaved();
	}

	private void showError(Exception e) {
		ErrorDialogFragment.showException(getParentFragmentManager(), e);
	}

	private void setManageImagesEnabled(Boolean enabled) {
		final View view = getView();
		if (view != null) {
			final View manImgView = view.findViewById(R.id.manage_images);
			if (manImgView != null)
				manImgView.setEnabled(enabled);
		}
	}

	/**
	 * Rebuilds the grid from scratch. A portrait bitmap, say 300 by 400, spans one column and two
	 * rows; a landscape or square one spans two columns and one row.
	 */
	private void showImages(ArrayList<Bitmap> imgList) {
		final View view = getView();
		if (view != null) {
			final GridLayout gridView = view.findViewById(R.id.image_grid);
			if (gridView != null) {
				gridView.removeAllViews();
				for (Bitmap bitmap : imgList) {
					final ImageView imgv = new ImageView(gridView.getContext());
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgv.setImageBitmap(bitmap);
					boolean isPortrait = bitmap.getWidth() < bitmap.getHeight();
					GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED,
							isPortrait ? 1 : 2);
					GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED,
							isPortrait ? 2 : 1);
					GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec,colSpec);
					imgv.setLayoutParams(lp);
					gridView.addView(imgv);
				}
				final TextView textView = view.findViewById(R.id.images);
				// The count label is updated only when the grid exists, using the size of the list
				// just drawn.
				textView.setText(getString(R.string.images, imgList.size()));
			}
		}
	}

	/**
	 * Keeps the two launchers, registered against the activity's registry in onCreate, and turns
	 * their results into image imports or database updates for the current watch.
	 */
	private final class ImageLauncherObserver implements DefaultLifecycleObserver {

		private final ActivityResultRegistry registry;
		private ActivityResultLauncher takeLauncher;
		private ActivityResultLauncher importLauncher;

		public void launchImagePicker() {
			// The GetContent contract opens a picker restricted to the image MIME type.
			importLauncher.launch("image/*");
		}

		public void launchCamera(Uri target) {
			// The TakePicture contract has the camera write to the given content URI and reports
			// success as a Boolean.
			takeLauncher.launch(target);
		}

		private void onImagePicked(Uri uri) {
			// The picker returns null when the user cancels; otherwise the image is copied into a
			// new timestamped file in the watch's folder.
			if (uri != null)
				viewModel.importImage(uri, createImageFile());
		}

		private void onPhotoTaken(Boolean taken) {
			if (taken) {
				// A watch without a list image gets this one.
				final ClockDatabase db = ClockDatabase.getInstance();
				if (db.getWatchImage(watchId) == null)
					db.saveWatchImage(watchId, photoFile);
				// Refreshes the image grid and the parent list so the new photo appears.
				onSaved();
			}
		}

		@Override
		public void onCreate(@NonNull LifecycleOwner owner) {
			// The two keys differ by suffix so the launchers don't collide; each launcher is bound
			// to the owner's lifecycle.
			importLauncher = registry.register(
					ImageLauncherObserver.class.getCanonicalName() + "import", owner,
					new ActivityResultContracts.GetContent(),
					(Uri uri) -> onImagePicked(uri));
			takeLauncher = registry.register(
					ImageLauncherObserver.class.getCanonicalName() + "take", owner,
					new ActivityResultContracts.TakePicture(),
					(Boolean taken) -> onPhotoTaken(taken));
		}

		private ImageLauncherObserver(ActivityResultRegistry registry) {
			this.registry = registry;
		}

	}

	/**
	 * The exception travels in the arguments Bundle as a Serializable, so it survives recreation;
	 * OK sends it to Crashlytics, Cancel only closes.
	 */
	public static final class ErrorDialogFragment extends DialogFragment {

		private static final String EXCEPTION_KEY =
				ErrorDialogFragment.class.getCanonicalName() + ".ex";

		private void reportException(DialogInterface dialogInterface, int btnId) {
			if (getArguments() != null) {
				final Serializable serialized = getArguments().getSerializable(EXCEPTION_KEY);
				// Non-Exception Throwables and missing arguments are not reported.
				if (serialized instanceof Exception)
					FirebaseCrashlytics.getInstance().recordException((Exception) serialized);
			}
		}

		public static void showException(@NonNull FragmentManager fm, Exception ex) {
			final Bundle arguments = new Bundle();
			arguments.putSerializable(EXCEPTION_KEY, ex);
			final ErrorDialogFragment dialog = new ErrorDialogFragment();
			dialog.setArguments(arguments);
			dialog.show(fm, ErrorDialogFragment.class.getCanonicalName());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getContext())
					.setTitle(R.string.fehler)
					.setMessage("UELI!")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this::reportException)
					.create();
		}

	}

	/**
	 * Shown from this fragment's child manager, so getParentFragment is the edit fragment whose
	 * file and launcher it uses.
	 */
	public static final class PhotoSourceDialogFragment extends DialogFragment implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.install_app) {
				new InstallCameraAppDialog().show(getParentFragmentManager(), "install_camera_app");
			}
			else if (id == R.id.installed_app) {
				final WatchEditActivityFragment fragment =
						(WatchEditActivityFragment) getParentFragment();
				// The file lies in the folder named after the current watch id, which take_photo
				// has just ensured.
				final File imageFile = fragment.createImageFile();
				Uri outputFileUri = null;
				try {
					outputFileUri = FileProvider.getUriForFile(
							getContext(), "com.brinolio.fileprovider", imageFile);
				}
				catch(IllegalArgumentException e) {
					// non-optimal directory specified in res/xml/file_paths.xml.
				}
				// When no URI could be made, the dialog closes without starting the camera.
				if (outputFileUri != null) {
					// Stored before launching because onPhotoTaken reads it when the result
					// returns.
					fragment.photoFile = imageFile;
					fragment.imageLauncher.launchCamera(outputFileUri);
				}
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			final View view = LayoutInflater.from(activity)
					.inflate(R.layout.dialog_pre_photo, null);
			view.findViewById(R.id.install_app).setOnClickListener(this);
			view.findViewById(R.id.installed_app).setOnClickListener(this);
			return new AlertDialog.Builder(activity).setTitle(R.string.take_photo).setView(view)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

	}

	/**
	 * The name comes from the current time to the second in the default locale, so two files
	 * created within one second get the same name.
	 */
	protected File createImageFile() {
		final SimpleDateFormat simpleDateFormat =
				new SimpleDateFormat("yyyyMMdd_HHmmss");
		final String imageFileName = simpleDateFormat.format(new Date());
		return new File(TPApp.getInstance().getPictureFile(watchId), imageFileName + ".jpg");
	}

	public PhotoFolder getPhotoFolder() {
		return viewModel.getPhotoFolder();
	}

	/**
	 * Image files for both the camera and the picker go into this folder. The catch sees only
	 * exceptions thrown by mkdirs, such as SecurityException.
	 */
	private void ensureWatchDirectory() {
		final File watchDir = TPApp.getInstance().getPictureFile(watchId);
		if (!watchDir.exists()) {
			try {
				watchDir.mkdirs();
			}
			catch(Exception ex) {
				ErrorDialogFragment.showException(getParentFragmentManager(), ex);
			}

		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.cancel) {
			// Reloading from the database discards edits and disables both buttons.
			// restore loaded values and disable buttons; a new watch goes back to its defaults
			if (watchId == -1l)
				initNewWatch();
			else
				loadWatch(watchId);
		}
		else if (id == R.id.apply_changes) {
			saveWatch();
		}
		else if (id == R.id.datum || id == R.id.letzte_revision) {
			// The picker starts on the button's current date, or today for an empty button.
			final Long oTime = (Long) v.getTag();
			if (oTime != null)
				pickedTime.set(oTime);
			else
				pickedTime.setToNow();
			// DatePickerDialog and Time both use zero-based months, so the values pass through
			// unchanged.
			new DatePickerDialog(getContext(),
					(view, year, month, day) -> onDatePicked(v, view, year, month, day), pickedTime.year,
					pickedTime.month, pickedTime.monthDay).show();
		}
		else if (id == R.id.click_interceptor) {
			final AlertDialog.Builder mb = new AlertDialog.Builder(v.getContext());
			mb.setTitle(R.string.no_watch_selected).setMessage(R.string.no_watch_selected_hint)
					.setPositiveButton(android.R.string.ok, null).show();
		}
		else if (id == R.id.take_photo) {
			// The directory must exist before a file in it is handed to the camera.
			ensureWatchDirectory();
			new PhotoSourceDialogFragment().show(getChildFragmentManager(), "take_photo");
		}
		else if (id == R.id.import_image) {
			ensureWatchDirectory();
			imageLauncher.launchImagePicker();
		}
		else if (id == R.id.manage_images) {
			new PhotoManagerDialog().show(getChildFragmentManager(), "manage_images");
		}
	}

	/**
	 * Storing the date in the tag is what makes collectValues and hasChanges see it;
	 * toMillis(true) ignores the isDst flag.
	 */
	private void onDatePicked(View target, DatePicker view, int year, int month, int day) {
		pickedTime.year = year;
		pickedTime.month = month;
		pickedTime.monthDay = day;
		setDateButton((Button) target, pickedTime.toMillis(true));
		updateButtons();
	}

	private void onCheckChanged(CompoundButton compoundButton, boolean b) {
		updateButtons();
	}

	/**
	 * Filled before populateFields, so the currency child and the baseline both show the locale
	 * default rather than an empty code.
	 */
	private void fillCurrencyIfEmpty(ContentValues watchValues) {
		final String ccode = watchValues.getAsString("waehrung");
		if (ccode == null || 0 == ccode.length()) {
			watchValues.put("waehrung", defaultCurrency());
		}
	}

	/**
	 * Called after a save signal from the view model and after a photo is taken.
	 */
	public void onSaved() {
		reloadImages();
		final Fragment masterPane = getParentFragment();
		if (masterPane instanceof WatchListFragment)
			((WatchListFragment) masterPane).reloadWatches();
	}

	/**
	 * Inserts a default row at once, so the new watch has an id and a photo folder before any
	 * edit.
	 */
	long createWatch() {
		watchId = ClockDatabase.getInstance().saveClock(-1l, createDefaultValues());
		setWatchId(watchId);
		return watchId;
	}

	/**
	 * Does nothing without a view. A real id enables the form and loads its images; -1 shows
	 * defaults behind the overlay and clears the images.
	 */
	protected void loadWatch(long watchId) {
		final View view = getView();
		if (view != null) {
			this.watchId = watchId;
			final ContentValues watchValues;
			if (watchId != -1l) {
				watchValues = ClockDatabase.getInstance().getClockValues(watchId);
				setEnabledRecursive((ViewGroup) view.findViewById(R.id.watch_data), true);
				view.findViewById(R.id.click_interceptor).setVisibility(View.GONE);
				reloadImages();
			} else {
				watchValues = createDefaultValues();
				setEnabledRecursive((ViewGroup) view.findViewById(R.id.watch_data), false);
				view.findViewById(R.id.click_interceptor).setVisibility(View.VISIBLE);
				((GridLayout) view.findViewById(R.id.image_grid)).removeAllViews();
				viewModel.clearImages();
			}
			fillCurrencyIfEmpty(watchValues);
			setResultValues(watchValues);
			updatePhotoButtons(view);
			// Suppresses change checks while populateFields triggers the field listeners.
			viewReady = false;
			populateFields(watchValues);
			view.findViewById(R.id.apply_changes).setEnabled(false);
			view.findViewById(R.id.cancel).setEnabled(false);
			// The baseline is read back from the widgets rather than taken from the row, so
			// trimming, spinner positions and the Long date tags match what collectValues will
			// produce later.
			savedValues = collectValues();
			viewReady = true;
		}
	}

	/**
	 * A new watch: defaults in editable fields and no images. The first Apply inserts its row.
	 */
	void initNewWatch() {
		// loadWatch(-1) gives defaults, disabled fields and the overlay; the form is then
		// re-enabled. watchId stays -1, so the photo buttons remain off.
		loadWatch(-1l);
		final View view = getView();
		if (view != null) {
			setEnabledRecursive((ViewGroup) view.findViewById(R.id.watch_data), true);
			view.findViewById(R.id.click_interceptor).setVisibility(View.GONE);
		}
	}

	/**
	 * Photos need a saved watch, since their folder is named after its id.
	 */
	private void updatePhotoButtons(View view) {
		view.findViewById(R.id.take_photo).setEnabled(watchId != -1l);
		view.findViewById(R.id.import_image).setEnabled(watchId != -1l);
	}

	/**
	 * Apply and Cancel are enabled together, and only when something differs from the baseline and
	 * the host allows editing.
	 */
	void updateButtons() {
		boolean changesEnabled = hasChanges() && isEditable();
		View rootView = getView();
		if (rootView != null) {
			View v = rootView.findViewById(R.id.apply_changes);
			v.setEnabled(changesEnabled);
			v = rootView.findViewById(R.id.cancel);
			v.setEnabled(changesEnabled);
		}
	}

}
