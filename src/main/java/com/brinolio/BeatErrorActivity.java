/*
 * Main screen that hosts a navigation drawer, a pager of measuring pages and Play billing for a
 * premium unlock. Pages are switched by a toolbar spinner or by tabs, depending on a screen-size
 * resource. The chosen index is saved under SELECTED_ITEM_KEY, and the selected BaseFragment is
 * kept in currentFragment. onResume connects billing; a successful setup loads the premium product
 * details and the purchases. handlePurchases then writes PREMIUM_CHECK, which the premium checks
 * read back. Lost connections and transient acknowledge failures are retried through a main-looper
 * Handler, and pipeline threads reach the UI only through runOnUiThread.
 */
package com.brinolio;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.brinolio.backup.BackupActivity;
import com.brinolio.doc.HelpScreenActivity;
import com.brinolio.views.ScrollingPaperView;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dialogs.NoBackupDialog;
import guide.InfoDialog;
import guide.QuickStartFragment;
import pager.PageTransition;

public class BeatErrorActivity
		extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener,
		PurchasesUpdatedListener {
	/**
	 * Rebuilt on every startBillingConnection call and null until the first onResume. Each use
	 * checks isReady first.
	 */
	private BillingClient
			billingClient;
	/**
	 * Filled only by onPremiumDetailsLoaded. While it is null, the purchase dialog shows the
	 * not-available message instead of a price.
	 */
	private ProductDetails
			premiumDetails;
	private MainPagerAdapter pagerAdapter;
	private SharedPreferences prefs;
	private TabLayout toolbarTabs;
	/**
	 * Created lazily by getHandler; use that method rather than this field.
	 */
	private Handler handler;
	private AlertDialog calibrationDialog;
	private Spinner toolbarSpinner;
	private ViewPager viewPager;
	/**
	 * Drives the help topic and updatePurchaseMenu. It is set in saveSelectedItem and stays null
	 * until a page selection has been saved.
	 */
	private BaseFragment currentFragment;
	/**
	 * showRestartGroupAsync posts the restart group only while this is false.
	 */
	private boolean restartShown = false;
	/** Activity in the background? */
	private boolean paused = false;
	private static final String
			SELECTED_ITEM_KEY = "com.brinolio.tickoprintactivity.selected_item";
	/**
	 * Preference keys under which handlePurchases stores the premium purchase JSON and its
	 * signature.
	 */
	static final String PURCHASE_TOKEN_KEY = "com.brinolio.lksnvrg";
	static final String PURCHASE_SIGN_KEY = "com.brinolio.wkldhfgh";
	/**
	 * REVIEW_COUNT counts 3-hour review checks. REVIEW_TIME holds the time of the last check in
	 * milliseconds, and -1 turns the prompt off.
	 */
	static final String REVIEW_COUNT = "com.brinolio.mveatlrejt";
	static final String REVIEW_TIME = "com.brinolio.eptvwletj";
	/** Indicator whether the main app purchase has been made: 2 = is premium, 0 = not premium   */
	/* package */ static final String PREMIUM_CHECK = "main_is_current";
	/**
	 * Distinct Message.what codes on the one Handler; handleMessage dispatches on them.
	 */
	private static final int MSG_START_BILLING_CONNECTION = 0;
	private static final int MSG_CONSUME_PURCHASE = 1;
	/**
	 * Retries are spaced 10 seconds apart, so a chain gives up after 10 retries, roughly 100
	 * seconds.
	 */
	private static final int MAX_RETRIES = 10;
	/**
	 * Matched in onRequestPermissionsResult to route the microphone grant back into
	 * startCalibration.
	 */
	private static final int REQUEST_RECORD_AUDIO = 0;


	/**
	 * Wraps billing error codes and debug messages so they can be passed to TPApp.logException.
	 */
	static final class AppException extends RuntimeException {
		AppException(String detailMessage) {
			super(detailMessage);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_brinolio);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
			toolbar.setTitle("");
		setSupportActionBar(toolbar);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		@SuppressWarnings("DataFlowIssue")
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.getMenu();

		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		viewPager = findViewById(R.id.ticko_view_pager);
		viewPager.setPageTransformer(false, new PageTransition(), 0);
		// Keeping every page alive means the tag lookup in getPage finds the live fragment for any
		// position.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewPager.setAdapter(pagerAdapter);
		// Pages are refreshed on each selection, because offscreen pages stay alive and can go
		// stale.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				Fragment f = getPage(position);
				if (f instanceof BaseFragment) {
					((BaseFragment) f).refreshViews();
				}
			}
		});
		this.prefs = TPApp.getInstance().getPrefs();
		// Both values are written once, only when absent. apply stores them asynchronously.
		if (!prefs.contains("UUID")) {
			prefs.edit().putString("UUID", UUID.randomUUID().toString()).apply();
		}
		if (!prefs.contains("com.brinolio.a")) {
			prefs.edit().putLong("com.brinolio.a", System.currentTimeMillis()).apply();
		}
		// The value 100 selects the spinner layout; any other value uses scrollable tabs.
		if (getResources().getInteger(R.integer.screen_size) == 100) {
			toolbarSpinner = findViewById(R.id.toolbar_spinner);
			if (toolbarSpinner != null) {
				toolbarSpinner.setVisibility(View.VISIBLE);
				toolbarSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
						// currentFragment is cleared first and reset by saveSelectedItem when the
						// target page is a BaseFragment. Out-of-range positions leave it null and
						// do not move the pager.
						currentFragment = null;
						if (position >= 0 && position < pagerAdapter.getCount()) {
							saveSelectedItem(position);
							viewPager.setCurrentItem(position, true);
						}
					}
					@Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
					}
				});
				// Restores the saved page index, defaulting to 0, without animation.
				toolbarSpinner.setSelection(prefs.getInt(SELECTED_ITEM_KEY, 0), false);
			}
		} else {
			toolbarTabs = findViewById(R.id.toolbar_tabs);
			if (toolbarTabs != null) {
				toolbarTabs.setVisibility(View.VISIBLE);
				toolbarTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
				toolbarTabs.setupWithViewPager(viewPager);
				toolbarTabs.addOnTabSelectedListener(
						new TabLayout.OnTabSelectedListener() {
					// Saving on reselect matters because tab.select() on an already-selected tab,
					// for example restored index 0, fires only onTabReselected. Without this,
					// currentFragment would stay unset.
					@Override
					public void onTabReselected(
							TabLayout.Tab tab) {
						saveSelectedItem(tab.getPosition());
					}

					@Override public void onTabSelected(TabLayout.Tab tab) {
						saveSelectedItem(tab.getPosition());
					}

					@Override public void onTabUnselected(TabLayout.Tab tab) {
					}
				});
				// getTabAt returns null for an index beyond the current tab count, and in that
				// case no tab is selected.
				TabLayout.Tab tab = toolbarTabs.getTabAt(
						prefs.getInt(SELECTED_ITEM_KEY, 0));
				if (tab != null) {
					tab.select();
				}
			}
		}
		// A missing measured_samplerate marks a first start. The dialog cannot be cancelled, and
		// both of its buttons store a default rate.
		if (!prefs.contains("measured_samplerate")) {
			calibrationDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.first_start_calibration_title)
					.setMessage(R.string.first_start_calibration_msg)
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel, this::onFirstStartDialogClick)
					.setPositiveButton(android.R.string.ok, this::onFirstStartDialogClick)
					.create();
			calibrationDialog.show();
		}
	}
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.brinolio, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog window does not outlive the activity.
		if (calibrationDialog != null) {
			calibrationDialog.dismiss();
			calibrationDialog = null;
		}
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
		}
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.help) {
			// Topic 1 is used when no page has been selected yet.
			openHelpScreen(currentFragment != null ? currentFragment.getViewType() : 1);
		}
		return true;
	}

	/**
	 * Without the microphone permission it only requests it. onRequestPermissionsResult calls back
	 * here on a grant, and this time the dialog opens. The samplerate argument falls back to 0.0f
	 * when no rate is stored.
	 */
	private void startCalibration() {
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			androidx.core.app.ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_RECORD_AUDIO);
		} else {
			if (!paused) {
				CalibrationFragmentHost cf =
						new CalibrationFragmentHost();
				Bundle args = new Bundle();
				args.putFloat("samplerate",
						prefs.getFloat("measured_samplerate", 0.0f));
				cf.setArguments(args);
				cf.show(getSupportFragmentManager(), "calibration_dialog");
			}
		}
	}

	@Override public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.generate_report) {
			// Moves whichever selector exists to the show-test page and then opens the report
			// picker on that page.
			int pos = pagerAdapter.getShowTestPosition();
			if (toolbarSpinner != null) { toolbarSpinner.setSelection(pos); }
			if (toolbarTabs != null) {
				TabLayout.Tab tab = toolbarTabs.getTabAt(pos);
				if (tab != null) { tab.select(); }
			}
			Fragment f = getPage(pos);
			if (f instanceof ShowTestFragment) {
				((ShowTestFragment)f).showReportPicker();
			}
		} else if (id == R.id.purchase_extras) {
			showPurchaseDialog();
		} else if (id == R.id.backup) {
			// Backup needs the premium unlock; otherwise it explains why it is unavailable, but
			// not while paused.
			if (isPremium()) {
				startActivity(new Intent(this, BackupActivity.class));
			} else if (!paused) {
				new NoBackupDialog().show(getSupportFragmentManager(), "no_b_wo_pro");
			}
		} else if (id == R.id.manual_calibration) {
			startCalibration();
		} else if (id == R.id.set_samplerate) {
			// ignore
		} else if (id == R.id.info_dialog) {
			if (!paused) {
				new InfoDialog().show(getSupportFragmentManager(), "info");
			}
		} else if (id == R.id.wavs_machen) {
			// ignore
		} else if (id == R.id.debug_set_upgrade_level) {
			// Passes the current stored "alpha" value, defaulting to 0, into the debug dialog.
			ModeDialogFragment df = new ModeDialogFragment();
			Bundle args = new Bundle(1);
			args.putInt("alpha", TPApp.getInstance().getPrefs().getInt("alpha",0));
			df.setArguments(args);
			df.show(getSupportFragmentManager(), "debug_set_level");
		} else if (id == R.id.audio_probe_senden_extern
				|| id == R.id.audio_probe_senden_intern
				|| id == R.id.dauer_test
				) {
			// ignore
		} else if (id == R.id.screen_help) {
			openHelpScreen(0);

		} else if (id == R.id.quick_start) {
			if (!paused) {
				Resources res = getResources();
				final String[] topic_desc =
						res.getStringArray(R.array.quick_start_topics_description);
				View qstd = LayoutInflater.from(this).inflate(R.layout.dialog_quick_start, null);
				final TextView tv = qstd.findViewById(R.id.quick_start_topic_description);
				final Spinner spinner = qstd.findViewById(R.id.quick_start_topic);
				// pos indexes topic_desc directly, so the spinner must not list more entries than
				// that array holds.
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(
							AdapterView<?> parent, View view, @IntRange(from = 0) int pos, long id) {
						tv.setText(topic_desc[pos]);
					}
					@Override public void onNothingSelected(AdapterView<?> parent) {
						tv.setText(topic_desc[0]);
					}
				});

				new AlertDialog.Builder(this)
						.setTitle(R.string.quick_start)
						.setView(qstd)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(R.string.quick_start, (d, w) -> onQuickStartTopicChosen(spinner, topic_desc,d, w))
						.show();
			}
		}

		// Every item, including the ignored ones, closes the drawer.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		// Set before super so that dialogs and fragment transactions are skipped once state is
		// saved. FragmentManager throws IllegalStateException for commits made after that point.
		paused = true;
		super.onSaveInstanceState(outState);
		// Records whether the diagram toolbar is visible.
		View tool_bar = findViewById(R.id.ticko_toolbar);
		outState.putBoolean(
				"diagram_toolbar", tool_bar != null && tool_bar.getVisibility() == View.VISIBLE);
	}

	void openHelpScreen(int topic) {
		Intent intent = new Intent(this, HelpScreenActivity.class);
		intent.putExtra("com.brinolio.doc.help_screen_topic", topic);
		startActivity(intent);
	}

	/**
	 * Receive callback from android system, whether the user has granted permission or not.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == REQUEST_RECORD_AUDIO) {
			// Request for record audio permission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted.
				startCalibration();
			} else {
				// Permission request was denied.
				View contentView =
						findViewById(R.id.toolbar);
				if (contentView != null) {
					// LENGTH_INDEFINITE keeps the denial message up until it is dismissed or
					// replaced.
					Snackbar.make(
									contentView,
									R.string.record_audio_perm_denied,
									Snackbar.LENGTH_INDEFINITE)
							.show();
				}
			}
		} else {
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		// The retry count starts over at 0 whenever the activity resumes without a ready client.
		paused = false;
		if (billingClient == null || !billingClient.isReady()) {
			startBillingConnection(0);
		}
		super.onResume();
	}

	@SuppressWarnings("unused")
	public void onScrollingPaperEvent(ScrollingPaperView.ValueEvent event) {
		// ignore
	}

	public void toggleToolbar(@SuppressWarnings("unused") View toolbar_button) {
		View ticko_toolbar = findViewById(R.id.ticko_toolbar);
		// Uses INVISIBLE rather than GONE, so the toolbar keeps its layout space while hidden.
		ticko_toolbar.setVisibility(
				ticko_toolbar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}

	/** The page the pager shows at position: after a recreation the restored fragment, not a new one. */
	private Fragment getPage(int position) {
		// Uses the tag format FragmentPagerAdapter gives its pages. When no fragment carries that
		// tag, a fresh adapter item is returned.
		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.ticko_view_pager + ":" + position);
		return f != null ? f : pagerAdapter.getItem(position);
	}

	void saveSelectedItem(int position) {
		// A page that is not a BaseFragment still has its index saved, but currentFragment keeps
		// its previous value.
		prefs.edit().putInt(SELECTED_ITEM_KEY, position).apply();
		Fragment f = getPage(position);
		if (f instanceof BaseFragment) {
			this.currentFragment = (BaseFragment) f;
		}
	}


	public boolean isPremiumUnlocked() {
		// Any positive value unlocks. handlePurchases writes 2 or 0, and a missing key reads as 0.
		return prefs.getInt(PREMIUM_CHECK, 0) > 0;
	}

	public boolean isPremium() {
		return isPremiumUnlocked();
	}

	void updatePurchaseMenu() {
		// Always refreshes the current page. The menu title changes only toward the unlocked label
		// and is never set back.
		if (currentFragment != null)
			currentFragment.initViews();
		if (isPremiumUnlocked()) {
			NavigationView navigationView = findViewById(R.id.nav_view);
			if (navigationView != null) {
				Menu nav_menu = navigationView.getMenu();
				MenuItem pe = nav_menu.findItem(R.id.purchase_extras);
				if (pe != null) {
					pe.setTitle(R.string.sku_premium_is_unlocked);
				}
			}
		}
	}
	/**
	 * Recomputes premium from scratch. For example, a list holding one PURCHASED
	 * "com.brinolio.pro" order writes 2, while an empty or null list writes 0.
	 */
	private void handlePurchases(List<Purchase> purchases) {
		boolean isPremium = false;
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				// Pending purchases are skipped: they neither unlock nor get acknowledged.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (purchase.getProducts().contains("com.brinolio.premium")
							|| purchase.getProducts().contains("com.brinolio.premium.aktion1")
							|| purchase.getProducts().contains("com.brinolio.pro"))
					{
						isPremium = true;
						// When several orders match, the last matching one's JSON and signature
						// are the ones kept.
						prefs.edit().putString(PURCHASE_TOKEN_KEY, purchase.getOriginalJson())
								.putString(PURCHASE_SIGN_KEY, purchase.getSignature())
								.apply();
					}
					// Any purchased product that is not yet acknowledged is acknowledged,
					// including ones that do not unlock premium.
					if (!purchase.isAcknowledged()) {
						consumePurchase(purchase.getPurchaseToken(), 0);
					}
				}
			}
		}
		if (isPremium)
			TPApp.getInstance().ensureProSoundDir();
		prefs.edit().putInt(PREMIUM_CHECK, isPremium ? 2 : 0).apply();
		updatePurchaseMenu();
		invalidateOptionsMenu();
	}
	/**
	 * Despite its name, this acknowledges the purchase. If the client is not ready, nothing is
	 * sent and no retry is scheduled.
	 */
	private void consumePurchase(String token, final int countFailedAttempts) {
		if (billingClient != null && billingClient.isReady()) {
			AcknowledgePurchaseParams params =
					AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(token)
					.build();
			billingClient.acknowledgePurchase(params,
					br -> onConsumeResult(countFailedAttempts, token, br));
		}
	}
	void queryPurchases() {
		if (billingClient == null || !billingClient.isReady()) {
			// Without a ready client, the UI is refreshed from the stored PREMIUM_CHECK value
			// instead.
			updatePurchaseMenu();
			invalidateOptionsMenu();
			return;
		}
		QueryPurchasesParams qpp =
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP).build();
		// The callback reaches handlePurchases whatever the response code is.
		billingClient.queryPurchasesAsync(
				qpp, (
								BillingResult br, List<Purchase> ps) ->
						onInAppPurchasesLoaded(br, ps));
	}
	/**
	 * The outcome of the flow arrives later in onPurchasesUpdated.
	 */
	void launchBillingFlow(ProductDetails skuDetails) {
		if (billingClient == null || !billingClient.isReady()) {
			return;
		}
		List<BillingFlowParams.ProductDetailsParams> bfp =
				Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(skuDetails)
								.build());
		BillingFlowParams billingFlowParams =
				BillingFlowParams.newBuilder().setProductDetailsParamsList(bfp).build();
		//noinspection DataFlowIssue
		billingClient.launchBillingFlow(this, billingFlowParams);
	}
	void queryPremiumDetails() {
		if (billingClient == null || !billingClient.isReady()) {
			return;
		}
		List<QueryProductDetailsParams.Product>
				products =
				Collections.singletonList(
						QueryProductDetailsParams.Product.newBuilder()
								.setProductId("com.brinolio.premium")
								.setProductType(BillingClient.ProductType.INAPP)
						.build());
		QueryProductDetailsParams.Builder
				qpd_params = QueryProductDetailsParams.newBuilder().setProductList(products);
		billingClient.queryProductDetailsAsync(qpd_params.build(),
				(br, pds) -> onPremiumDetailsLoaded(br, pds));
	}

	@Override
	public void onPurchasesUpdated(BillingResult response, List<com.android.billingclient.api.Purchase> purchases) {
		// Cancellations, errors and null lists leave the stored premium state as it was.
		if (response.getResponseCode() == OK && purchases != null) {
			handlePurchases(purchases);
		}
	}

	private Handler getHandler() {
		if (handler == null) {
			// Bound to the main looper, so retries run on the UI thread alongside the billing
			// callbacks.
			handler = new Handler(Looper.getMainLooper(), this::handleMessage);
		}
		return handler;
	}

	/**
	 * Handles the delayed retries of the billing connection and of the purchase acknowledgement.
	 */
	private boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_BILLING_CONNECTION:
			// arg1 carries the number of failed attempts into the next try.
			startBillingConnection(msg.arg1);
			break;
		case MSG_CONSUME_PURCHASE:
			// obj holds the purchase token; messages without one are dropped.
			if (msg.obj instanceof String) {
				consumePurchase((String) msg.obj, msg.arg1);
			}
			break;
		}
		return true;
	}

	private void startBillingConnection(int countFailedAttempts) {
		PendingPurchasesParams p =
				PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build();
		// A fresh client is built on every call, including retries. The pending-purchases option
		// for one-time products is part of what the builder is given here.
		billingClient = BillingClient
				.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases(p)
				.build();
		BillingClientStateListener stateListener = new BillingClientStateListener() {
			@Override public void onBillingSetupFinished(@NonNull BillingResult br) {
				int rc = br.getResponseCode();
				switch (rc) {
				case OK:
					// Details are requested before purchases; the two callbacks may arrive in
					// either order.
					queryPremiumDetails();
					queryPurchases();
					break;
				case DEVELOPER_ERROR:
				case ERROR:
					TPApp.logException(new AppException(
							"Code: " + rc + '\n' + br.getDebugMessage()));
					break;
				default:
					break;
				}
			}
			@Override public void onBillingServiceDisconnected() {
				// For example, attempt 0 schedules attempt 1 ten seconds later; once attempt 10
				// disconnects, no further retry is scheduled. The hasMessages check keeps a single
				// retry queued.
				if (countFailedAttempts < MAX_RETRIES) {
					Handler handler = getHandler();
					if (!handler.hasMessages(MSG_START_BILLING_CONNECTION)) {
						handler.sendMessageDelayed(
								Message.obtain(handler, MSG_START_BILLING_CONNECTION,
										countFailedAttempts + 1, 0),
								10000L);
					}
				}
			}

		};
		billingClient.startConnection(stateListener);
	}

	void showRestartGroup() {
		View rg = findViewById(R.id.restart_group);
		if (rg != null) {
			rg.setVisibility(View.VISIBLE);
		}
	}

	public void showRestartGroupAsync() {
		if (!restartShown) {
			// Posted to the UI thread because callers such as onMeasurementReady run on pipeline
			// threads.
			runOnUiThread(this::showRestartGroup);
		}
	}
	public void onUpgradeLevelChanged(int level) {
	}

	/** The recording became unstable: offer a restart. Called on a pipeline thread. */
	public void onMeasurementReady() {
		showRestartGroupAsync();
	}

	/** Hands a wave snapshot from a pipeline thread to the measure page. */
	public void showPaperData(ScrollingPaperView.DataSource data) {
		// Expects the measure page at position 0; anything else there drops the data.
		runOnUiThread(() -> {
			Fragment f = getPage(0);
			if (f instanceof PerformTestFragment) {
				((PerformTestFragment) f).accept(data);
			}
		});
	}

	@SuppressWarnings("unused") private static void ignoreResult(Task<?> j) {
	}

	public void onClick(View v) {
		// Handles button clicks routed here by view id.
		switch (v.getId()) {
			case R.id.get_pro_upgrade:
				showPurchaseDialog();
				break;
		}
	}

	private void showQuickStartTopic(int topic) {
		if (!paused) {
			QuickStartFragment qsf = QuickStartFragment.newInstance(topic);
			// The fixed tag is how refreshQuickStart and saveQuickStartState find this fragment
			// again.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.quick_start_frame, qsf,
							"com.brinolio.doc.QuickStartFragment")
					.commit();
		}
	}

	void launchReview() {
		// Setting REVIEW_TIME to -1 stops checkReviewPrompt from counting or prompting from now
		// on.
		prefs.edit().putLong(REVIEW_TIME, -1).apply();
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> onReviewFlowReady(manager, task));
	}

	void refreshQuickStart() {
		QuickStartFragment qsf = (QuickStartFragment)getSupportFragmentManager().findFragmentByTag("com.brinolio.doc.QuickStartFragment");
		if (qsf != null) {
			qsf.refresh();
		}
	}

	Bundle saveQuickStartState() {
		QuickStartFragment qsf = (QuickStartFragment)getSupportFragmentManager().findFragmentByTag("com.brinolio.doc.QuickStartFragment");
		// Returns null when no quick start fragment is present.
		Bundle saved = null;
		if (qsf != null) {
			saved = new Bundle();
			saved.putInt("com.brinolio.doc.QuickStartFragment.topic",
					qsf.getTopic());
			saved.putInt("com.brinolio.doc.QuickStartFragment.step",
					qsf.getStep());
		}
		return saved;
	}

	private void onPremiumDetailsLoaded(BillingResult br, List<ProductDetails> pds) {
		// Keeps only the detail entry whose id matches the premium product.
		for (ProductDetails pd : pds) {
			if (pd.getProductId().equals("com.brinolio.premium")) {
				premiumDetails = pd;
			}
		}
	}

	private void onInAppPurchasesLoaded(BillingResult br, List<Purchase> ps) {
		handlePurchases(ps);
	}

	private void reloadPurchases(DialogInterface d, int w) {
		queryPurchases();
	}

	private void onPremiumPurchaseClick(DialogInterface d, int w) {
		// This button is installed only when premiumDetails is non-null.
		launchBillingFlow(premiumDetails);
	}

	void reduceReviewCount() {
		// Moves the prompt back five checks, for example from 10 to 5. A missing count is treated
		// as 10 here.
		int review_count = prefs.getInt(REVIEW_COUNT, 10);
		prefs.edit().putInt(REVIEW_COUNT, review_count - 5).apply();
	}

	/**
	 * Transient service failures are retried every 10 seconds, up to MAX_RETRIES. The token stored
	 * in obj makes hasMessages dedupe retries per purchase.
	 */
	private void onConsumeResult(final int countFailedAttempts, final String token, BillingResult br) {
		switch (br.getResponseCode()) {
		case SERVICE_TIMEOUT:
		case SERVICE_DISCONNECTED:
		case SERVICE_UNAVAILABLE:
			if (countFailedAttempts < MAX_RETRIES) {
				Handler handler = getHandler();
				if (!handler.hasMessages(MSG_CONSUME_PURCHASE, token)) {
					Message msg = Message.obtain(handler, MSG_CONSUME_PURCHASE,
							countFailedAttempts + 1, 0, token);
					handler.sendMessageDelayed(msg, 10000L);
				}
			}
			break;
		case DEVELOPER_ERROR:
		case ERROR:
			TPApp.logException(new AppException("Response code: " + br.getResponseCode() + '\n' + br.getDebugMessage()));
			break;
		default:
			/* ignore */
		}
	}

	private void onReviewFlowReady(ReviewManager manager, Task<ReviewInfo> task) {
		// When the review flow cannot be obtained, the store page opens instead.
		if (task.isSuccessful()) {
			ReviewInfo reviewInfo = task.getResult();
			Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
			flow.addOnCompleteListener(ignored -> ignoreResult(ignored));
		} else {
			// lets just go to play
			startActivity(
					new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id=com.brinolio")));
		}
	}

	private void onQuickStartTopicChosen(Spinner spinner, String[] topic_desc, DialogInterface d, int w) {
		int topic = spinner.getSelectedItemPosition();
		// An out-of-range selection, for example -1 when nothing is selected, falls back to topic
		// 0.
		showQuickStartTopic(topic >= 0 && topic < topic_desc.length ? topic : 0);
	}

	private void onFirstStartDialogClick(DialogInterface d, int w) {
		// Storing the default rate before the branch ensures that even Cancel marks the first
		// start as done.
		prefs.edit().putFloat("measured_samplerate", 44100f).apply();
		if (w == DialogInterface.BUTTON_POSITIVE) {
			startCalibration();
		}
	}

	void resetReviewTimer() {
		prefs.edit().putLong(REVIEW_TIME, -1).apply();
	}

	void checkReviewPrompt() {
		// Stored time 0 lets the first call count at once. Each call at least 3 hours after the
		// last adds 1, and from a count of 10 on, every counted call shows the sheet until
		// REVIEW_TIME becomes -1.
		long last_check = prefs.getLong(REVIEW_TIME, 0L);
		long now = System.currentTimeMillis();
		if (last_check != -1L) {
			if (now >= last_check + 10800000L) { // 3 hours
				int review_count = prefs.getInt(REVIEW_COUNT, 0) + 1;
				prefs.edit().putLong(REVIEW_TIME, now)
						.putInt(REVIEW_COUNT, review_count)
						.apply();
				if (review_count >= 10) {
					RequestReviewSheet rrs = new RequestReviewSheet();
					rrs.show(getSupportFragmentManager(), "com.brinolio.reviewrequest");
				}
			}
		}
	}

	public void showPurchaseDialog() {
		// Does nothing while paused or once premium is unlocked.
		if (!paused) {
			if (!isPremiumUnlocked()) {
				AlertDialog.Builder ab =
						new AlertDialog.Builder(this)
								.setTitle(R.string.sku_purchase_title)
								.setNegativeButton(android.R.string.cancel,
										null)
								.setPositiveButton(R.string.reload_purchase_data,
										this::reloadPurchases);
				// With details and a ready client, the positive button is replaced by OK, which
				// starts the purchase; otherwise it reloads purchases.
				if (premiumDetails != null && billingClient != null && billingClient.isReady()) {
					ProductDetails.OneTimePurchaseOfferDetails ofd = premiumDetails.getOneTimePurchaseOfferDetails();
					ab.setMessage(getString(
							R.string.purchase_details,
							premiumDetails.getTitle(),
							premiumDetails.getDescription(),
							ofd != null ? ofd.getFormattedPrice() : "?"))
							.setPositiveButton(android.R.string.ok, this::onPremiumPurchaseClick);
				} else {
					ab.setMessage(R.string.in_app_purchases_not_available);
				}
				ab.show();
			}
		}
	}
}
