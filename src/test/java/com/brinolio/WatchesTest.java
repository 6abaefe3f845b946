/*
 * Exercises the watch list page of the main activity: listing and selecting watches, deleting one
 * by long press, the purchase prompt for unpaid users, and adding or editing a watch in the editor
 * before returning to the list. The static helpers are shared with the editor and photo tests.
 * waitFor polls with the main looper, addWatch inserts rows, start launches the activity on the
 * list page, list finds the list fragment, and returnFrom hands an editor result back. Purchases
 * are set per test through BillingClient.setTestPurchases and cleared after each test.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Issue 8: the watch list page as a user uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchesTest
{
    /**
     * Polls up to 200 times at 10 ms (about 2 seconds), idling the main looper after each sleep so
     * posted UI updates land; the final assert fails the test if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The test's own call on the billing stand-in: the store reports the premium purchase. */
    static void buyPremium() throws Exception
    {
        // The purchase JSON names the premium product id with purchaseState 1 and a token.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"com.brinolio.premium\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}", "s")));
    }

    @After
    public void unpaid()
    {
        // The purchase list is set through a static call, so resetting it to empty after each test
        // keeps a premium purchase from carrying into the next test.
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    static long addWatch(ClockDatabase db, String hersteller, String modell, float frequency, float rate)
    {
        // Starts from the editor's default values, so the row matches what a new watch gets, plus
        // the fixed case reference "145.022".
        ContentValues cv = WatchEditActivityFragment.createDefaultValues();
        cv.put("hersteller", hersteller);
        cv.put("modell", modell);
        cv.put("gehaeuserev", "145.022");
        long id = db.saveClock(-1, cv);
        // A frequency of 0 adds no measurement, so that watch's row shows an empty frequency.
        if (frequency != 0)
        {
            long m = db.insertMeasurement(id);
            // Only the rate varies here; setFrequency with 6 shows in the list as 21600 bph, that
            // is 6 times 3600.
            db.updateMeasurementData(m, 1000, 3, rate, 0.4f, 280);
            db.setFrequency(m, frequency);
        }
        return id;
    }

    /** Starts the app on the watch list page. */
    static ActivityController<BeatErrorActivity> start()
    {
        // Presets a measured sample rate and pager item 1 in prefs before launch, so the activity
        // opens on the list page.
        TPApp.getInstance().getPrefs().edit().putFloat("measured_samplerate", 44100f)
                .putInt("com.brinolio.tickoprintactivity.selected_item", 1).apply();
        ActivityController<BeatErrorActivity> controller = Robolectric.buildActivity(BeatErrorActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static WatchListFragment list(BeatErrorActivity activity)
    {
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        // The list is page 1 of the main pager, and the adapter's getItem returns that fragment.
        return (WatchListFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(1);
    }

    /** The editor's result reaches the list the way Android hands it back after the editor closes. */
    static void returnFrom(ActivityController<BeatErrorActivity> controller, Intent editor, Activity finished)
    {
        // Pause, stop and save state first, so the result arrives while the activity is stopped,
        // as after a real return from another activity; restart, start and resume follow.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(controller.get()).receiveResult(editor, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsWatchesAndSelects() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long omega = addWatch(db, "Omega", "Speedmaster", 6f, 2.5f);
        addWatch(db, "Seiko", "5", 0f, 0f);
        ListView listView = list(start().get()).getView().findViewById(R.id.watch_picker_list);
        // Three rows: a header row at position 0 plus the two watches.
        waitFor(() -> listView.getCount() == 3);
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Omega", ((TextView) row.findViewById(R.id.hersteller)).getText().toString());
        assertEquals("21600 bph", ((TextView) row.findViewById(R.id.frequency)).getText().toString());
        // A rate of 2.5 shows as "2.5 s/d"; the watch without a measurement shows an empty
        // frequency.
        assertEquals("2.5 s/d", ((TextView) row.findViewById(R.id.gangab)).getText().toString());
        row = listView.getAdapter().getView(2, null, listView);
        assertEquals("", ((TextView) row.findViewById(R.id.frequency)).getText().toString());

        // Clicking a watch stores its id as main_watch_id, and clicking the header row stores -1.
        // The getLong defaults differ (-1, then 0), so each assert proves that a value was
        // actually stored.
        shadowOf(listView).performItemClick(1);
        assertEquals(omega, TPApp.getInstance().getPrefs().getLong("main_watch_id", -1));
        shadowOf(listView).performItemClick(0);
        assertEquals(-1, TPApp.getInstance().getPrefs().getLong("main_watch_id", 0));
    }

    static String title(Dialog dialog)
    {
        // Reads the AppCompat alert title, or returns null if the dialog has none.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null ? title.getText().toString() : null;
    }

    @Test
    public void longPressDeletesWatchWithTestsAndImages() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        long test = db.insertMeasurement(id);
        File dir = TPApp.getInstance().getPictureFile(id);
        dir.mkdirs();
        File photo = new File(dir, "a.jpg");
        new FileOutputStream(photo).close();
        db.saveWatchImage(id, photo);
        BeatErrorActivity activity = start().get();
        ListView listView = list(activity).getView().findViewById(R.id.watch_picker_list);
        // getChildCount counts laid-out rows: the header plus the watch.
        waitFor(() -> listView.getChildCount() == 2);

        // The header row offers no delete.
        listView.showContextMenuForChild(listView.getChildAt(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        // The header row opens no menu, so either no dialog exists or the latest one is not
        // showing.
        assertTrue(menu == null || !menu.isShowing());
        listView.showContextMenuForChild(listView.getChildAt(1));
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_watch), title(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> listView.getCount() == 1);
        // Confirming removes the watch's measurement, its stored image and the photo file along
        // with the row.
        assertFalse(db.hasMeasurement(id, test));
        assertNull(db.getWatchImage(id));
        assertFalse(photo.exists());
    }

    @Test
    public void addAndUpgradeOpenThePurchasePromptWhenUnpaid() throws Exception
    {
        TestDatabase.reopen();
        BeatErrorActivity activity = start().get();
        View page = list(activity).getView();
        View upgrade = page.findViewById(R.id.get_pro_upgrade);
        assertTrue(upgrade.isShown());
        // Unpaid, both the upgrade button and the add button open the purchase prompt, and no
        // activity is started.
        upgrade.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sku_purchase_title), title(prompt));
        prompt.dismiss();
        page.findViewById(R.id.fab).performClick();
        // The add button must open a new prompt, not reshow the dismissed one.
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.sku_purchase_title), title(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void premiumAddsAWatchInTheEditor() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        buyPremium();
        ActivityController<BeatErrorActivity> controller = start();
        View page = list(controller.get()).getView();
        ListView listView = page.findViewById(R.id.watch_picker_list);
        page.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WatchEditActivity.class.getName(), intent.getComponent().getClassName());
        // The add button starts the editor with type 1 and no id.
        assertEquals(1, intent.getIntExtra("com.brinolio.watcheditactivity.c", 0));

        WatchEditActivity editor = Robolectric.buildActivity(WatchEditActivity.class, intent).setup().get();
        assertEquals(editor.getString(R.string.new_watch), editor.getSupportActionBar().getTitle());
        // A new watch takes photos once it is saved and has its folder.
        assertFalse(editor.findViewById(R.id.take_photo).isEnabled());
        ((EditText) editor.findViewById(R.id.model)).setText("Seamaster");
        editor.findViewById(R.id.apply_changes).performClick();
        // Saving a new watch gives it an id and a folder, which enables taking photos.
        assertTrue(editor.findViewById(R.id.take_photo).isEnabled());
        // Home finishes the editor with RESULT_OK, and returnFrom passes that result to the list,
        // which reloads and shows the new watch.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnFrom(controller, intent, editor);
        waitFor(() -> listView.getCount() == 2);
        // Position 1 is the new watch after the header; its item id reads back the saved model.
        assertEquals("Seamaster", db.getClockValues(listView.getItemIdAtPosition(1)).getAsString("modell"));
    }

    @Test
    public void editorUpgradeButtonOpensThePurchasePrompt() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        ActivityController<BeatErrorActivity> controller = start();
        ListView listView = list(controller.get()).getView().findViewById(R.id.watch_picker_list);
        waitFor(() -> listView.getChildCount() == 2);
        // A row's edit button starts the editor with that watch's id in the id extra.
        listView.getChildAt(1).findViewById(R.id.edit_watch).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(id, intent.getLongExtra("com.brinolio.watcheditactivity.b", 0));

        WatchEditActivity editor = Robolectric.buildActivity(WatchEditActivity.class, intent).setup().get();
        assertEquals("Speedmaster", ((EditText) editor.findViewById(R.id.model)).getText().toString());
        // Unpaid, the data is shown but not editable.
        ((EditText) editor.findViewById(R.id.model)).setText("Seamaster");
        // Unpaid, typing changes nothing that can be saved: apply stays disabled.
        assertFalse(editor.findViewById(R.id.apply_changes).isEnabled());
        editor.findViewById(R.id.get_pro_upgrade).performClick();
        // The editor's upgrade button finishes it; after the result reaches the list, the purchase
        // prompt appears there.
        assertTrue(editor.isFinishing());
        returnFrom(controller, intent, editor);
        assertEquals(controller.get().getString(R.string.sku_purchase_title), title(ShadowDialog.getLatestDialog()));
    }
}
