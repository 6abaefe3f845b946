/*
 * Drives the main activity under Robolectric through its navigation drawer, overflow menu and page
 * selectors, and checks which dialogs, fragments and screens each choice opens and how the test
 * billing client's purchase state changes the screen. Each test calls start() to build and idle
 * the activity, then nav() to tap a drawer item the way a user would. tagged() and page() find the
 * resulting fragments by tag; page() uses the pager's own attachment tag, so it also finds
 * fragments restored after a recreation. The billing test hooks are static, so tearDown restores
 * their defaults after every test, and setUp stores a sample rate before any activity is built.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.brinolio.backup.BackupActivity;
import com.brinolio.doc.HelpScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Issue 10: the main activity's drawer, billing, review prompt, help and tick simulation jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest
{
    /**
     * The controller is kept so tests can recreate or destroy the activity, and activity is
     * re-read from it after each rebuild.
     */
    private SharedPreferences prefs;
    private ActivityController<BeatErrorActivity> controller;
    private BeatErrorActivity activity;

    @Before
    public void setUp()
    {
        // This must run before start(): with a stored sample rate the activity skips the
        // first-start calibration prompt, which would otherwise cover the screen.
        prefs = TPApp.getInstance().getPrefs();
        // No first-start calibration prompt.
        prefs.edit().putFloat("measured_samplerate", 44100f).apply();
    }

    @After
    public void tearDown()
    {
        // The billing hooks are static and outlive a test, so each test starts from no purchases,
        // no product details and a reachable billing service.
        BillingClient.setTestPurchases(Collections.emptyList());
        BillingClient.setTestProductDetails(Collections.emptyList());
        BillingClient.setTestServiceAvailable(true);
    }

    private void start()
    {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // posted work such as the billing answers run.
        controller = Robolectric.buildActivity(BeatErrorActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle()
    {
        // The main looper is paused under Robolectric, so this advances its clock 500 ms and runs
        // only the tasks due in that window; later delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Picks a drawer item the way a tap does, and checks that the drawer closes. */
    private void nav(int id)
    {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the menu action below runs
        // from the same state as a real tap.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        // The drawer slides shut as frames are drawn.
        for (int i = 0; i < 40; i++)
        {
            // Robolectric draws no frames, so the drawer's settle animation is stepped by hand: 40
            // rounds of 20 ms give 800 ms of simulated time, each followed by computeScroll to
            // move the drawer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private Fragment tagged(String tag)
    {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment page(int position)
    {
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        // FragmentPagerAdapter tags each attached page as android:switcher:<pager id>:<position>,
        // so this returns the fragment actually shown at that position.
        return tagged("android:switcher:" + pager.getId() + ":" + position);
    }

    private static Purchase premiumPurchase() throws Exception
    {
        // purchaseState 1 is the billing library's PURCHASED state; acknowledged is false so a
        // test can check that the activity acknowledges it.
        return new Purchase("{\"productIds\":[\"com.brinolio.premium\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"tok\",\"acknowledged\":false}", "sig");
    }

    /**
     * Searches the view tree depth first; a matching TextView that is hidden returns false and the
     * search carries on, so the result is true only if some matching TextView is shown.
     */
    private static boolean showsText(View v, String text)
    {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v.isShown();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void manualCalibrationAsksForTheMicrophoneThenOpensTheDialog()
    {
        start();
        nav(R.id.manual_calibration);
        // Manual calibration needs the microphone, so with no grant the drawer item only requests
        // it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; the denial shows the explanation text and opens no calibration
        // dialog.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle();
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.record_audio_perm_denied)));
        assertNull(tagged("calibration_dialog"));

        // With the permission already granted, the second tap skips the request and opens the
        // calibration dialog directly.
        shadowOf(TPApp.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        nav(R.id.manual_calibration);
        assertTrue(tagged("calibration_dialog") instanceof CalibrationFragmentHost);
    }

    @Test
    public void generateReportGoesToSavedTestsAndAsksForPremium()
    {
        start();
        // After a recreation the pages are the restored fragments.
        controller.recreate();
        // The controller hands out a new activity instance after recreate(), so the field must be
        // refreshed before any lookup.
        activity = controller.get();
        idle();
        nav(R.id.generate_report);
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        // Position 2 is the saved-tests page, where the report request lands.
        assertEquals(2, pager.getCurrentItem());
        // Without premium the report prompt is a child fragment of that page, not of the activity.
        assertNotNull(page(2).getChildFragmentManager().findFragmentByTag("no_report_without_premium"));
    }

    @Test
    public void purchaseExtrasShowsTheProductOrOffersAReload() throws Exception
    {
        start();
        nav(R.id.purchase_extras);
        // No product details are configured, so the dialog says purchases are unavailable and its
        // positive button offers a reload.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(d.getWindow().getDecorView(), activity.getString(R.string.in_app_purchases_not_available)));
        // Reload finds the purchase the store now reports.
        BillingClient.setTestPurchases(Collections.singletonList(premiumPurchase()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isPremiumUnlocked());

        BillingClient.setTestPurchases(Collections.emptyList());
        BillingClient.setTestProductDetails(Collections.singletonList(
                new ProductDetails("com.brinolio.premium", "Premium", "All extras", "2,99 €")));
        // A full destroy and a fresh start make the activity query purchases and product details
        // again from the new hook state.
        controller.pause().stop().destroy();
        start();
        // The store now reports no purchases, so the unlock from the reload above is not kept by
        // the new activity.
        assertFalse(activity.isPremiumUnlocked());
        nav(R.id.purchase_extras);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(d.getWindow().getDecorView(),
                activity.getString(R.string.purchase_details, "Premium", "All extras", "2,99 €")));
        // With product details the dialog shows the product's title, description and price, and
        // its positive button reads OK.
        assertEquals(activity.getString(android.R.string.ok), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // OK starts the store's purchase flow; here it ends cancelled and the app stays unpaid.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isPremiumUnlocked());
    }

    @Test
    public void backupNeedsPremium() throws Exception
    {
        start();
        nav(R.id.backup);
        // Without premium the backup item opens this dialog instead of the backup screen; it is
        // dismissed so the second tap starts clean.
        assertTrue(tagged("no_b_wo_pro") instanceof dialogs.NoBackupDialog);
        ((DialogFragment) tagged("no_b_wo_pro")).dismiss();

        BillingClient.setTestPurchases(Collections.singletonList(premiumPurchase()));
        // queryPurchases refreshes the premium state without rebuilding the activity.
        activity.queryPurchases();
        idle();
        nav(R.id.backup);
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // screen is read once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void infoHelpAndDebugLevelItemsOpenTheirScreens()
    {
        start();
        nav(R.id.info_dialog);
        assertNotNull(tagged("info"));
        nav(R.id.screen_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        // Help opened from the drawer asks for topic 0.
        assertEquals(0, help.getIntExtra("com.brinolio.doc.help_screen_topic", -1));
        nav(R.id.debug_set_upgrade_level);
        assertTrue(tagged("debug_set_level") instanceof ModeDialogFragment);
        // Items whose handlers are empty only close the drawer.
        nav(R.id.wavs_machen);
        // The help intent was already taken from the queue, so null here means this item started
        // nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void quickStartShowsTheChosenTopicsSteps()
    {
        start();
        nav(R.id.quick_start);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Spinner topics = d.findViewById(R.id.quick_start_topic);
        topics.setSelection(1);
        idle();
        String[] desc = activity.getResources().getStringArray(R.array.quick_start_topics_description);
        // Picking topic 1 in the spinner swaps the description text to the matching entry of the
        // descriptions array.
        assertEquals(desc[1], ((TextView) d.findViewById(R.id.quick_start_topic_description)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        guide.QuickStartFragment qsf = (guide.QuickStartFragment) tagged("com.brinolio.doc.QuickStartFragment");
        assertEquals(1, qsf.getTopic());
        // The quick-start fragment is placed inside the quick_start_frame container.
        assertEquals(R.id.quick_start_frame, ((View) qsf.getView().getParent()).getId());
        activity.refreshQuickStart();
        // After refreshQuickStart the state bundle records step 1 under the fragment's step key.
        assertEquals(1, activity.saveQuickStartState().getInt("com.brinolio.doc.QuickStartFragment.step"));
    }

    @Test
    public void billingIsUnpaidUntilTheStoreReportsAPurchase() throws Exception
    {
        // A stored flag alone is no purchase: the store's empty answer clears it.
        prefs.edit().putInt("main_is_current", 2).apply();
        start();
        assertFalse(activity.isPremiumUnlocked());
        // With the store reporting nothing, page 0 keeps offering the upgrade.
        View upgrade = page(0).getView().findViewById(R.id.get_pro_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        Purchase purchase = premiumPurchase();
        BillingClient.setTestPurchases(Collections.singletonList(purchase));
        controller.pause().stop().destroy();
        start();
        assertTrue(activity.isPremiumUnlocked());
        // The purchase was handed over unacknowledged, so true here shows the activity
        // acknowledged it.
        assertTrue(purchase.isAcknowledged());
        // Unlocking also creates the soundfiles_pro directory in the app's files directory.
        assertTrue(new java.io.File(TPApp.getInstance().getFilesDir(), "soundfiles_pro").isDirectory());
        assertEquals(View.GONE, page(0).getView().findViewById(R.id.get_pro_upgrade).getVisibility());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(activity.getString(R.string.sku_premium_is_unlocked),
                nav.getMenu().findItem(R.id.purchase_extras).getTitle().toString());
    }

    @Test
    public void billingConnectionIsRetriedEveryTenSeconds() throws Exception
    {
        // With the service down, the connection attempts at start and at about 10 s and 20 s fail
        // within the 25 s idle; once it is available, the next attempt within 10 s connects and
        // finds the purchase.
        BillingClient.setTestServiceAvailable(false);
        BillingClient.setTestPurchases(Collections.singletonList(premiumPurchase()));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(activity.isPremiumUnlocked());
        BillingClient.setTestServiceAvailable(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(activity.isPremiumUnlocked());
    }

    @Test
    public void reviewPromptAfterTenSavesThreeHoursApart()
    {
        start();
        long now = System.currentTimeMillis();
        // Nine counted saves, the last one hour (3600000 ms) ago: too recent, so the count stays
        // at 9 and no sheet appears.
        prefs.edit().putInt(BeatErrorActivity.REVIEW_COUNT, 9).putLong(BeatErrorActivity.REVIEW_TIME, now - 3600000L).apply();
        activity.checkReviewPrompt();
        idle();
        assertEquals(9, prefs.getInt(BeatErrorActivity.REVIEW_COUNT, 0));
        // 10800000 ms is three hours, so this check counts the save, reaching 10, and shows the
        // review sheet.
        prefs.edit().putLong(BeatErrorActivity.REVIEW_TIME, now - 10800000L).apply();
        activity.checkReviewPrompt();
        idle();
        assertEquals(10, prefs.getInt(BeatErrorActivity.REVIEW_COUNT, 0));
        RequestReviewSheet sheet = (RequestReviewSheet) tagged("com.brinolio.reviewrequest");
        sheet.getView().findViewById(R.id.remind).performClick();
        idle();
        // Remind me later lowers the count to 5 and closes the sheet.
        assertEquals(5, prefs.getInt(BeatErrorActivity.REVIEW_COUNT, 0));
        assertNull(tagged("com.brinolio.reviewrequest"));

        new RequestReviewSheet().show(activity.getSupportFragmentManager(), "r");
        idle();
        ((RequestReviewSheet) tagged("r")).getView().findViewById(R.id.cancel).performClick();
        idle();
        // Cancel writes -1 to the time, which checkReviewPrompt treats as a permanent opt-out.
        assertEquals(-1L, prefs.getLong(BeatErrorActivity.REVIEW_TIME, 0));
        // Never again: even ten more saves ask nothing.
        prefs.edit().putInt(BeatErrorActivity.REVIEW_COUNT, 20).apply();
        activity.checkReviewPrompt();
        idle();
        assertNull(tagged("com.brinolio.reviewrequest"));

        // Clearing the time to 0 lifts the opt-out so the rate button can be checked the same way.
        prefs.edit().putLong(BeatErrorActivity.REVIEW_TIME, 0).apply();
        new RequestReviewSheet().show(activity.getSupportFragmentManager(), "r2");
        idle();
        ((RequestReviewSheet) tagged("r2")).getView().findViewById(R.id.rate).performClick();
        // Five seconds let the review flow fail and its fallback run; rate also stores -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-1L, prefs.getLong(BeatErrorActivity.REVIEW_TIME, 0));
        // No Play Store here: the review falls back to the store page.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.brinolio", market.getDataString());
    }

    @Test
    public void helpOpensTheShownPagesTopicAndThePageIsRestored()
    {
        start();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.toolbar_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Selecting tab 2 sets the pager to page 2, and help opened from the toolbar then asks for
        // topic 3.
        tabs.getTabAt(2).select();
        idle();
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, help.getIntExtra("com.brinolio.doc.help_screen_topic", -1));
        controller.pause().stop().destroy();

        start();
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        // The page chosen before the activity was destroyed comes back in a new activity, not only
        // across a recreation.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "small")
    public void smallScreenUsesTheSpinner()
    {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_tabs).getVisibility());
        android.widget.Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.setSelection(3);
        idle();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.ticko_view_pager)).getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.help);
        // Page 3 chosen through the spinner gives help topic 4, the same page-to-topic offset as
        // with the tabs.
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("com.brinolio.doc.help_screen_topic", -1));
    }

    @Test
    public void tickSimulationDrawsTicksAtTheChosenSettingsUntilTheViewGoes()
    {
        start();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.toolbar_tabs);
        tabs.getTabAt(3).select();
        idle();
        TickSimulationFragment sim = (TickSimulationFragment) page(3);
        // A dialog opened at the slowest rate (-50 s/d, the slider's start) keeps it on OK.
        sim.setTickStep(-50);
        sim.getView().findViewById(R.id.sim_options).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK with the slider untouched keeps -50 rather than resetting it.
        assertEquals(-50, sim.getTickStep());

        sim.getView().findViewById(R.id.sim_options).performClick();
        idle();
        d = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) d.findViewById(R.id.sim_beat_error)).setProgress(53);
        ((android.widget.SeekBar) d.findViewById(R.id.sim_repere)).setProgress(20);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // These two slider positions make the simulation use tick step 3, checked next.
        idle();
        assertEquals(3, sim.getTickStep());

        TextView startStop = sim.getView().findViewById(R.id.sim_start_stop);
        startStop.performClick();
        assertEquals(activity.getString(R.string.stop_measurement), startStop.getText().toString());
        // Just over a second of simulated time; the primary series then holds 8 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
        chart.ChartDataSeries primary = (chart.ChartDataSeries) sim.getDataSeries(1);
        assertEquals(8, primary.size());
        // 8 Hz, amplitude 2 ms: 0+2, 125-2, 250+2 …, each with the tick step 3.
        assertEquals(2, primary.getTime(0));
        assertEquals(123, primary.getTime(1));
        assertEquals(3f, primary.getValue(1), 0f);

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the activity is destroyed a further second adds no ticks, so the simulation stops
        // with its view.
        assertEquals(8, primary.size());
    }
}
