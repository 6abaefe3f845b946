/*
 * Drives the watch editor activity through Robolectric. It opens the editor by intent for an
 * existing or new watch, types into fields, cancels and applies, picks a date and uses the price
 * and lift-angle dialogs, then reads the saved row back from ClockDatabase. Every test first
 * reopens the database so the current test's application has its own data, and most tests add a
 * watch with WatchesTest.addWatch. The static helpers open, text, type and find are also used by
 * the photo tests, and pickDate drives the date dialog.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brinolio.doc.HelpScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * Issue 8: the watch editor, opened as the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchEditTest
{
    /**
     * Builds the intent with the three extras the list puts on it: a type code (0 for an existing
     * watch and 1 for a new one in these tests), the watch id (-1 for none) and whether editing is
     * allowed. It then runs the activity through setup and idles the main looper, so posted work
     * finishes before the asserts.
     */
    static WatchEditActivity open(int type, long id, boolean editable)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchEditActivity.class)
                .putExtra("com.brinolio.watcheditactivity.c", type)
                .putExtra("com.brinolio.watcheditactivity.b", id)
                .putExtra("com.brinolio.watcheditactivity.a", editable);
        WatchEditActivity editor = Robolectric.buildActivity(WatchEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /**
     * Reads any TextView's text as a String; EditText fields work too, since EditText extends
     * TextView.
     */
    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value)
    {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Depth-first search that returns the first view of the given class, checking the view itself
     * before its children, or null if there is none. It reaches the unnamed widgets inside dialog
     * layouts.
     */
    static <T> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        // The loop condition also guards the cast: a view that is not a group ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    public void editLoadsSavesAndCancels() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        WatchEditActivity editor = open(0, id, true);
        // An editable open hides the upgrade button, and the fields load from the saved row;
        // "145.022" is the case reference that addWatch always stores.
        assertEquals(editor.getString(R.string.edit_data), editor.getSupportActionBar().getTitle());
        assertFalse(editor.findViewById(R.id.get_pro_upgrade).isShown());
        assertEquals("Omega", text(editor, R.id.manufacturer));
        assertEquals("145.022", text(editor, R.id.gehaeuse_ref));
        // Nothing has changed yet, so apply stays disabled.
        assertFalse(editor.findViewById(R.id.apply_changes).isEnabled());

        type(editor, R.id.manufacturer, "Tudor");
        assertTrue(editor.findViewById(R.id.cancel).isEnabled());
        // Cancel reverts the typed manufacturer to the stored value and disables apply again.
        editor.findViewById(R.id.cancel).performClick();
        assertEquals("Omega", text(editor, R.id.manufacturer));
        assertFalse(editor.findViewById(R.id.apply_changes).isEnabled());

        type(editor, R.id.model, "Seamaster");
        ((Spinner) editor.findViewById(R.id.material)).setSelection(2);
        // Applying writes the model and the material spinner index (2) to the row, and sets a
        // result intent that carries the watch id under BaseColumns._ID.
        editor.findViewById(R.id.apply_changes).performClick();
        ContentValues saved = db.getClockValues(id);
        assertEquals("Seamaster", saved.getAsString("modell"));
        assertEquals(2, (int) saved.getAsInteger("gehaeusematerial"));
        assertEquals(id, shadowOf(editor).getResultIntent().getLongExtra(BaseColumns._ID, 0));
    }

    @Test
    public void applyWithoutModelShowsTheError() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        // A new watch without a model: apply shows the missing-model error dialog and inserts no
        // row, so the table stays empty.
        WatchEditActivity editor = open(1, -1, true);
        type(editor, R.id.manufacturer, "Omega");
        editor.findViewById(R.id.apply_changes).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.msg_modell_fehlt),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, db.getAllClocks().getCount());
    }

    @Test
    public void datePickerSetsTheModelDate() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        WatchEditActivity editor = open(0, id, true);
        // Month 6 is zero-based in Calendar and DatePickerDialog, so this is July; the saved value
        // is epoch milliseconds, read back through a local Calendar.
        pickDate(editor, 1969, 6, 21);
        editor.findViewById(R.id.apply_changes).performClick();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(db.getClockValues(id).getAsLong("modelldatum"));
        assertEquals(1969, date.get(Calendar.YEAR));
        assertEquals(6, date.get(Calendar.MONTH));
        assertEquals(21, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void cancelClearsAPickedDateOfAWatchWithoutOne() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        // Stores 0 as modelldatum so the watch starts out without a date.
        ContentValues noDate = new ContentValues();
        noDate.put("modelldatum", 0);
        db.saveClock(id, noDate);
        WatchEditActivity editor = open(0, id, true);
        pickDate(editor, 1969, 6, 21);
        // Cancel must drop the picked date as well and leave the date field blank, so a later
        // apply with another change saves 0 again instead of the picked date.
        editor.findViewById(R.id.cancel).performClick();
        assertEquals("", text(editor, R.id.datum));
        type(editor, R.id.model, "Seamaster");
        editor.findViewById(R.id.apply_changes).performClick();
        assertEquals(0L, (long) db.getClockValues(id).getAsLong("modelldatum"));
    }

    @Test
    public void editorInTheListShowsTheSelectedWatch() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        // The watch stored under main_watch_id is the one the form added below shows, since that
        // form is created without an id of its own.
        TPApp.getInstance().getPrefs().edit().putLong("main_watch_id", id).apply();
        WatchListFragment list = WatchesTest.list(WatchesTest.start().get());
        ListView listView = list.getView().findViewById(R.id.watch_picker_list);
        // Two rows: a header row at position 0 plus the one watch.
        WatchesTest.waitFor(() -> listView.getCount() == 2);
        Fragment form = new WatchEditActivityFragment();
        // commitNow attaches the form synchronously, so its view exists for the next assert.
        list.getChildFragmentManager().beginTransaction().add(form, "edit").commitNow();
        assertEquals("Omega", ((TextView) form.getView().findViewById(R.id.manufacturer)).getText().toString());
    }

    @Test
    public void priceAndLiftAngleDialogs() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        WatchEditActivity editor = open(0, id, true);
        // The form fragment holds child fragments for the price and lift-angle buttons; each opens
        // its own dialog fragment, found by tag in that child's manager.
        Fragment form = editor.getSupportFragmentManager().findFragmentById(R.id.watch_edit_fragment);

        Fragment price = form.getChildFragmentManager().findFragmentById(R.id.price);
        price.getView().performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) price.getChildFragmentManager()
                .findFragmentByTag("currency_dialog")).getDialog();
        EditText amount = find(dialog.getWindow().getDecorView(), EditText.class);
        amount.setText("1234");
        Spinner code = find(dialog.getWindow().getDecorView(), Spinner.class);
        // The currency spinner holds plain code strings, so each item is compared with "CHF" to
        // find its position.
        for (int i = 0; i < code.getCount(); i++)
        {
            if ("CHF".equals(code.getItemAtPosition(i)))
            {
                code.setSelection(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((Button) price.getView()).getText().toString().contains("1234"));

        Fragment angle = form.getChildFragmentManager().findFragmentById(R.id.watch_hebewinkel);
        angle.getView().performClick();
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ((DialogFragment) angle.getChildFragmentManager()
                .findFragmentByTag("hebewinkel")).getDialog();
        (find(dialog.getWindow().getDecorView(), NumberPicker.class)).setValue(480);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("48.0°", ((Button) angle.getView()).getText().toString());

        editor.findViewById(R.id.apply_changes).performClick();
        ContentValues saved = db.getClockValues(id);
        // One apply stores all three dialog results at once: the price as a float, the currency
        // code and the lift angle.
        assertEquals(1234f, saved.getAsFloat("preis"), 0f);
        assertEquals("CHF", saved.getAsString("waehrung"));
        assertEquals(480, (int) saved.getAsInteger("hebewinkel"));
    }

    @Test
    public void noWatchOverlayExplains() throws Exception
    {
        TestDatabase.reopen();
        // With id -1 there is no watch, so the fields are disabled, and a click on the overlay
        // shows a hint dialog instead.
        WatchEditActivity editor = open(0, -1, true);
        assertFalse(editor.findViewById(R.id.manufacturer).isEnabled());
        editor.findViewById(R.id.click_interceptor).performClick();
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.no_watch_selected_hint),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void helpOpensTheWatchDataTopic() throws Exception
    {
        TestDatabase.reopen();
        // Opened with editing not allowed, the editor shows the upgrade button, and the help menu
        // item starts the help screen with topic 2.
        WatchEditActivity editor = open(0, -1, false);
        assertTrue(editor.findViewById(R.id.get_pro_upgrade).isShown());
        shadowOf(editor).clickMenuItem(R.id.help);
        Intent help = shadowOf(editor).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(2, help.getIntExtra("com.brinolio.doc.help_screen_topic", 0));
    }

    /**
     * Opens the date dialog from the date field, sets the date and confirms it, then idles the
     * looper so the listener's result lands before the caller continues.
     */
    private static void pickDate(WatchEditActivity editor, int year, int month, int day)
    {
        editor.findViewById(R.id.datum).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
