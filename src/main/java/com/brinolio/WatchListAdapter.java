/*
 * Feeds a ListView of watches from a database cursor, showing maker, model, case reference,
 * frequency and beat error for each row. Images load lazily: getView shows a placeholder and
 * starts an ImageLoadTask for any id that is neither in bitmapCache nor in idsWithoutImage. The
 * task's main-thread result fills one of those two collections and redraws the list.
 * WatchCursorLoader builds the cursor off the main thread, and swapCursor hands it to the adapter,
 * which then closes the previous cursor.
 */
package com.brinolio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

import java.io.File;
import java.util.HashSet;

public final class WatchListAdapter extends BaseAdapter {

        /**
         * Raw set of watch ids whose image load returned no bitmap; getView skips loading them
         * until clearCache empties it.
         */
        private final HashSet idsWithoutImage;
        /**
         * Bitmaps keyed by watch id; entries stay until clearCache, with no size limit.
         */
        private final LongSparseArray<Bitmap> bitmapCache;
        /**
         * Shared by the edit button of every row; when null, the button is hidden instead.
         */
        private final View.OnClickListener editClickListener;
        /**
         * The adapter closes this cursor when a new one is swapped in.
         */
        private Cursor cursor;

        public WatchListAdapter(View.OnClickListener onClickListener) {
            bitmapCache = new LongSparseArray<>();
            idsWithoutImage = new HashSet();
            editClickListener = onClickListener;
        }

        /**
         * Each call starts a separate task, and no pending set is kept, so a row drawn again
         * before its task ends starts another load for the same id.
         */
        private void loadImage(long id) {
            new ImageLoadTask().execute(id);
        }

        /**
         * Passing null empties the list, because getCount then returns 0.
         */
        public void swapCursor(Cursor cursor) {
            if (this.cursor != null && !this.cursor.isClosed()) {
                this.cursor.close();
            }
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        /**
         * Doesn't redraw; the next getView calls load images again, including for ids that earlier
         * had none.
         */
        void clearCache() {
            bitmapCache.clear();
            idsWithoutImage.clear();
        }

        @Override
        public int getCount() {
            if (cursor != null) {
                return cursor.getCount();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the one shared cursor, moved to row i, so callers must read it before
            // anything else repositions it; an out-of-range i gives null.
            if (cursor != null && cursor.moveToPosition(i)) {
                return cursor;
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            Cursor cursor = (Cursor) this.getItem(i);
            if (cursor != null) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
            // -1 marks a position with no row.
            return -1L;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            long id;
            // Inflation and listener setup happen only for a new view; recycled views reuse the
            // child views stored as tags under their own ids.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.watch_list_item, viewGroup, false);
                view.setTag(R.id.watch_image, view.findViewById(R.id.watch_image));
                view.setTag(R.id.hersteller, view.findViewById(R.id.hersteller));
                view.setTag(R.id.model, view.findViewById(R.id.model));
                view.setTag(R.id.gehaeuse_ref, view.findViewById(R.id.gehaeuse_ref));
                view.setTag(R.id.frequency, view.findViewById(R.id.frequency));
                view.setTag(R.id.gangab, view.findViewById(R.id.gangab));
                View editButton = view.findViewById(R.id.edit_watch);
                if (editButton != null) {
                    final View.OnClickListener l = editClickListener;
                    if (l != null) {
                        editButton.setOnClickListener(l);
                    } else {
                        editButton.setVisibility(View.GONE);
                    }
                }
            }

            Cursor cursor = (Cursor) getItem(i);
            String hersteller = null;
            String modell = null;
            String gehaeuseRef = null;
            String frequenz = null;
            String gangab = null;

            if (cursor != null) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                Bitmap bitmap;
                hersteller = cursor.getString(cursor.getColumnIndex("hersteller"));
                modell = cursor.getString(cursor.getColumnIndex("modell"));
                gehaeuseRef = cursor.getString(cursor.getColumnIndex("gehaeuserev"));

                // A cache hit shows the bitmap; a miss shows the camera placeholder until a task
                // delivers one.
                bitmap = bitmapCache.get(id);
                if (bitmap != null) {
                    ((ImageView) view.getTag(R.id.watch_image)).setImageBitmap(bitmap);
                } else {
                    ((ImageView) view.getTag(R.id.watch_image)).setImageResource(android.R.drawable.ic_menu_camera);
                    if (!idsWithoutImage.contains(id))
                        loadImage(id);
                }

                ((TextView) view.getTag(R.id.hersteller)).setText(hersteller);
                ((TextView) view.getTag(R.id.model)).setText(modell);
                ((TextView) view.getTag(R.id.gehaeuse_ref)).setText(gehaeuseRef);

                float frequency = cursor.getFloat(cursor.getColumnIndex("frequency"));
                float beatErrorFloat = cursor.getFloat(cursor.getColumnIndex("beat_error_float"));
                int beatError = cursor.getInt(cursor.getColumnIndex("beat_error"));
                // With frequency 0 both strings stay null, which clears text left over in a
                // recycled row.
                if (frequency != 0f)
                {
                    // Example: a frequency of 5.0 becomes Math.round(18000.0) = 18000 before
                    // formatting.
                    frequenz = TPApp.getInstance().getBphFormat().format(Math.round(frequency * 3600f));
                    // A nonzero beat_error_float is used; otherwise the integer beat_error column
                    // is shown.
                    gangab = TPApp.getInstance().getSecondsFormat().format(beatErrorFloat != 0f ? beatErrorFloat : beatError);
                }

                ((TextView) view.getTag(R.id.frequency)).setText(frequenz);
                ((TextView) view.getTag(R.id.gangab)).setText(gangab);
            }

            return view;
        }

        /**
         * Non-static inner task, so its result writes straight into this adapter's caches.
         */
        private final class ImageLoadTask extends AsyncTask<Long, Void, Pair<Long, Bitmap>> {

            ImageLoadTask() {
            }

            protected Pair<Long, Bitmap> loadBitmap(Long... longs) {
                // Runs on the background thread; the id is carried in the pair so the result can
                // be matched to its row.
                File file = ClockDatabase.getInstance().getWatchImage(longs[0]);
                return new Pair<>(longs[0], TPApp.getInstance().getCache().loadBitmap(file, 0));
            }

            /**
             * Called from onPostExecute, so both caches are only changed on the main thread.
             */
            protected void deliverResult(Pair<Long, Bitmap> idBitmapPair) {
                if (idBitmapPair.second != null) {
                    bitmapCache.put(idBitmapPair.first, idBitmapPair.second);
                    // Redraws every row; the row with this id then finds the bitmap in the cache.
                    notifyDataSetChanged();
                } else {
                    // no image for this watch, don't try again until the cache is cleared
                    idsWithoutImage.add(idBitmapPair.first);
                }
            }

            @Override
            protected Pair<Long, Bitmap> doInBackground(Long... longs) {
                return loadBitmap(longs);
            }

            @Override
            protected void onPostExecute(Pair<Long, Bitmap> idBitmapPair) {
                deliverResult(idBitmapPair);
            }
        }

        /**
         * Raw AsyncTaskLoader that yields the watch cursor from ClockDatabase.
         */
        public static final class WatchCursorLoader extends androidx.loader.content.AsyncTaskLoader {
            private Cursor cursor;

            public WatchCursorLoader(Context context) {
                super(context);
            }

            @Override
            public void onCanceled(Object data) {
                // Closes the cursor of a load that finished after being cancelled, so that it
                // isn't left open.
                releaseCursor((Cursor)data);
            }

            @Override
            public Cursor loadInBackground() {
                // Runs on the loader's worker thread.
                return ClockDatabase.getInstance().getClocksWithLatest();
            }

            /**
             * Closes the cursor of a cancelled load and drops the reference held here.
             */
            public void releaseCursor(Cursor cursor) {
                if (cursor != null)
                    cursor.close();
                this.cursor = null;
            }

            @Override
            protected void onReset() {
                super.onReset();
                cursor = null;
            }

            @Override
            protected void onStartLoading() {
                // A held cursor is delivered again at once.
                if (cursor != null) {
                    deliverResult(cursor);
                }

                // A new load starts when content changed or no cursor is held.
                if (takeContentChanged() || cursor == null) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                // A load already running is cancelled, and its result goes to onCanceled.
                cancelLoad();
            }
        }
    }
