/*
 * Lists saved watches under a header row whose id -1 clears the selection, and keeps the selected
 * id both in a field and under "main_watch_id" in preferences. reloadWatches restarts loader 0;
 * its WatchCursorLoader result reaches onLoadFinished, and restoreSelection then gives the cursor
 * to the adapter and checks the row of the saved id. When a WatchEditActivityFragment child is
 * attached, selection, deletion and adding act on it directly. Otherwise, editing and adding start
 * WatchEditActivity with request code 0, whose result clears image caches and may show the
 * purchase dialog or refresh the quick start. Adding runs only when canEdit() is true, and
 * otherwise opens the purchase dialog.
 */
package com.brinolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WatchListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
                                                                    LoaderManager.LoaderCallbacks {

    /**
     * Assigned in onCreate, so setSelectedWatchId and onViewCreated rely on onCreate having run.
     */
    private SharedPreferences prefs;
    /**
     * -1 means no watch is selected; onViewCreated reads it again from preferences.
     */
    private long selectedWatchId = -1;
    private ListView listView;
    private WatchListAdapter adapter;
    /**
     * Set only in onAttachFragment; while null, edits and adds go through WatchEditActivity.
     */
    private WatchEditActivityFragment editFragment;

    public static WatchListFragment newInstance() {
        WatchListFragment fragment = new WatchListFragment();
        return fragment;
    }

    /**
     * The field and the preference are written together; apply() stores the preference
     * asynchronously.
     */
    private void setSelectedWatchId(long watchId) {
        this.selectedWatchId = watchId;
        prefs.edit().putLong("main_watch_id", watchId).apply();
    }

    public WatchListFragment() {
    }

    @Override
    void refreshViews() {
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs after onViewCreated has created the adapter, which reloadWatches uses.
        reloadWatches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one this fragment uses to start WatchEditActivity; other codes go
        // to the base class.
        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Images are read again on the next draw; the list itself isn't reloaded here.
            adapter.clearCache();
            // Result code 1 asks for the upgrade; the prompt opens once this activity has resumed.
            if (resultCode == 1) {
                listView.post(this::showPurchaseDialog);
            }
            // Every result code but 2 refreshes the quick start, including 1.
            if (resultCode != 2) {
                FragmentActivity activity = getActivity();
                if (activity instanceof BeatErrorActivity) {
                    ((BeatErrorActivity)activity).refreshQuickStart();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        if (childFragment instanceof WatchEditActivityFragment)
        {
            editFragment = (WatchEditActivityFragment)childFragment;
            editFragment.setWatchId(selectedWatchId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete)
        {
            // acmi.id is the adapter id of the long-pressed row, kept final for the dialog
            // callback.
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final long id = acmi.id;
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.delete_watch)
                    .setMessage(R.string.delete_watch_msg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored selection keeps the deleted id, so the next
                            // restoreSelection finds no matching row and checks nothing.
                            if (id == selectedWatchId && editFragment != null)
                                editFragment.setWatchId(-1);
                            ClockDatabase.getInstance().deleteClock(id);
                            reloadWatches();
                        }
                    })
                    .show();
            return true;
        }
        // Every context item is reported as handled, not only delete.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = TPApp.getInstance().getPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_watch_list, container, false);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // swapCursor(null) closes the adapter's current cursor and empties the list.
        adapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View upgradeButton = view.findViewById(R.id.get_pro_upgrade);
        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(this);
            // The upgrade button shows only while editing is not allowed.
            upgradeButton.setVisibility(canEdit() ? View.GONE : View.VISIBLE);
        }

        selectedWatchId = prefs.getLong("main_watch_id", -1);
            adapter = new WatchListAdapter(editClickListener);

        listView = (ListView) view.findViewById(R.id.watch_picker_list);
        TextView deselectWatch = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
        deselectWatch.setText(R.string.deselect_watch);
        listView.addHeaderView(deselectWatch);

        listView.setEmptyView(view.findViewById(R.id.list_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        FloatingActionButton addWatch = (FloatingActionButton)view.findViewById(R.id.fab);
        addWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddWatch();
            }
        });
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // The raw loader callback delivers Object, which is cast back to Cursor.
        restoreSelection(loader, (Cursor)data);
    }

    @Override
    void updateViews() {
        View view = getView();
        if (view != null) {
            View upgradeButton = view.findViewById(R.id.get_pro_upgrade);
            // Applies the same visibility rule as onViewCreated, for use when canEdit() changes
            // while the view exists.
            upgradeButton.setVisibility(canEdit() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_pro_upgrade) {
            showPurchaseDialog();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header row (id -1) is no watch, so it has nothing to delete.
        if (v.getId() == R.id.watch_picker_list && ((AdapterView.AdapterContextMenuInfo) menuInfo).id != -1) {
            MenuInflater mi = new MenuInflater(getContext());
            mi.inflate(R.menu.ctx_clock_picker, menu);
        }
    }

    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is the row's edit button; its list position counts the header, so
            // the first watch is position 1 and adapter position 0.
            int position = listView.getPositionForView(v);
            if (position != ListView.INVALID_POSITION) {
                // the header row shifts list positions by one
                long itemId = adapter.getItemId(position - 1);

                FragmentActivity activity = getActivity();
                Bundle quickStartState = null;
                if (activity instanceof BeatErrorActivity) {
                    quickStartState = ((BeatErrorActivity)activity).saveQuickStartState();
                }
                // Editing sends 0 under extra "c", where openAddWatch sends 1, together with the
                // watch id, canEdit() and any saved quick start state.
                startActivityForResult(
                        new Intent(getActivity(), WatchEditActivity.class)
                                .putExtra("com.brinolio.watcheditactivity.c", 0)
                                .putExtra("com.brinolio.watcheditactivity.b", itemId)
                                .putExtra("com.brinolio.watcheditactivity.a", canEdit())
                                .putExtra("com.brinolio.watcheditactivity.d", quickStartState),
                        0);

            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A header click gives id -1, which clears the selection.
        setSelectedWatchId(id);
        if (editFragment != null)
            editFragment.setWatchId(id);
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; every request builds a watch cursor loader.
        return new WatchListAdapter.WatchCursorLoader(getContext());
    }

    void openAddWatch() {
        if (canEdit()) {
            if (editFragment == null) {
                FragmentActivity activity = getActivity();
                Bundle quickStartState = null;
                if (activity instanceof BeatErrorActivity) {
                    quickStartState = ((BeatErrorActivity)activity).saveQuickStartState();
                }
                startActivityForResult(
                        new Intent(activity, WatchEditActivity.class)
                                .putExtra("com.brinolio.watcheditactivity.c", 1)
                                .putExtra("com.brinolio.watcheditactivity.b", -1L)
                                .putExtra("com.brinolio.watcheditactivity.a", canEdit())
                                .putExtra("com.brinolio.watcheditactivity.d", quickStartState),
                        0);
            }
            else {
                // The id returned by createWatch becomes the selection, and the reload then checks
                // its row.
                setSelectedWatchId(editFragment.createWatch());
                reloadWatches();
            }
        } else {
            showPurchaseDialog();
        }
    }

    public void restoreSelection(androidx.loader.content.Loader loader, Cursor cursor) {
        // The adapter takes the cursor before the scan; moving it here is harmless, because
        // getItem repositions it on each call.
        adapter.swapCursor(cursor);
        // The scan is skipped when no watch is selected or moveToFirst() finds the cursor empty.
        if (selectedWatchId != -1 && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            do {
                long watchId = cursor.getLong(idIndex);
                if (watchId == selectedWatchId) {
                    // Example: a match at cursor position 2 checks list row 3, one below it
                    // because of the header.
                    listView.setItemChecked(cursor.getPosition() + 1, true);
                    if (editFragment != null)
                        editFragment.loadWatch(watchId);
                    // Only the first matching row is checked and loaded.
                    return;
                }
            } while (cursor.moveToNext());
        }
    }

    void reloadWatches() {
        // Nothing runs unless the fragment is added, because the loader manager call needs an
        // attached fragment.
        if (isAdded()) {
            adapter.clearCache();
            // restartLoader drops any earlier load for id 0 and starts a new one through
            // onCreateLoader.
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
