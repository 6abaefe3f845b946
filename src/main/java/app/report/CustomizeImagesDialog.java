/*
 * Lets the user split one clock's photos into an included and an excluded list for the report,
 * choose how many images go on each page, and store both choices in shared preferences under keys
 * built from the clock id. onCreateDialog builds two tabs, each with a pager over an ImageList
 * that starts empty, then starts LoadImagesTask. That task loads the folder in the background and
 * sorts every image index into one of the two lists by its stored file name. The buttons move the
 * shown image between the lists, and the OK button writes the included file names and the
 * spinner's value. The static helpers let other code read or drop these settings without the
 * dialog.
 */
package app.report;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.photo.PhotoFolder;
import app.photo.PhotoPagerAdapter;
import app.photo.PhotoSource;

import com.brinolio.R;
import com.brinolio.TPApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows a dialog that allows to include/exclude extra images into the report.
 */
public final class CustomizeImagesDialog extends DialogFragment
        implements View.OnClickListener {
    /**
     * Removes both the image selection and the images-per-page value for the clock, so later reads
     * fall back to their defaults. apply() writes to disk asynchronously, but reads right after it
     * already see the change.
     */
    public static void clearImageSettings(final long clockId) {
        TPApp.getInstance().getPrefs()
                .edit()
                .remove(imageFilenamesKey(clockId))
                .remove(imagesPerPageKey(clockId))
                .apply();
    }

    private static String imageFilenamesKey(final long clockId) {
        // The clock id is appended straight to the prefix, so clock 42 uses
        // "com.brinolio.report.image_filenames42" and each clock keeps its own selection.
        return "com.brinolio.report.image_filenames" + clockId;
    }

    /**
     * Returns 1 when nothing has been saved for this clock yet.
     */
    public static int getImagesPerPage(final long clockId) {
        return TPApp.getInstance().getPrefs()
                .getInt(imagesPerPageKey(clockId), 1);
    }

    private static String imagesPerPageKey(final long clockId) {
        return "com.brinolio.report.images_per_page" + clockId;
    }

    /**
     * Returns an empty set when no selection was stored, so a clock that was never customized has
     * no extra images.
     */
    public static Set getImageFilenames(final long clockId) {
        return TPApp.getInstance().getPrefs()
                .getStringSet(imageFilenamesKey(clockId), new HashSet<>());
    }

    /**
     * Offers the source for the included/excluded images.
     */
    private static final class ImageList implements PhotoSource {
        /**
         * Holds indices into the PhotoFolder, not bitmaps, so pager position i maps to whatever
         * image index sits at items[i].
         */
        private final ArrayList items = new ArrayList();
        private PhotoFolder images;

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public Bitmap getThumbnail(int i) {
            // Converts the pager position into a folder index before asking the folder for the
            // bitmap.
            int index = (Integer) items.get(i);
            return images.getThumbnail(index);
        }

        @Override
        public Bitmap getPreview(int i) {
            int index = (Integer) items.get(i);
            return images.getPreview(index);
        }


        void add(int imageIndex) {
            items.add(imageIndex);
        }

        PhotoFolder getImages() {
            return images;
        }

        int getItem(int position) {
            return (int) items.get(position);
        }

        /**
         * The cast to Integer selects remove(Object), which removes by value. Without it,
         * remove(int) would remove by position and drop the wrong entry.
         */
        void remove(int imageIndex) {
            items.remove((Integer) imageIndex);
        }

        void setImages(PhotoFolder images) {
            this.images = images;
        }

        /**
         * add appends to the end, so sorting puts a moved image back in folder order.
         */
        void sortItems() {
            Collections.sort(items);
        }
    }

    /**
     * As an inner class, the task reaches the dialog's lists and preferences directly, and its
     * result is handled on the main thread.
     */
    private final class LoadImagesTask extends AsyncTask<Long, Void, PhotoFolder> {

        @Override
        protected PhotoFolder doInBackground(final Long... clockIds) {
            // Only the first clock id passed to execute is used.
            return new PhotoFolder(
                    TPApp.getInstance().getPictureFile(clockIds[0]),
                    clockIds[0]);
        }

        @Override
        protected void onPostExecute(final PhotoFolder result) {
            // Attach the loaded images to both lists
            included.setImages(result);
            excluded.setImages(result);

            final Set imageFilenames = prefs
                    .getStringSet(prefsKey, new HashSet());

            // Put each image either into included or excluded
            for (int i = 0; i < result.size(); i++) {
                // Images are matched by file name because only names are stored. Every index lands
                // in exactly one of the two lists, so together the lists cover the whole folder.
                if (imageFilenames.contains(result.getName(i))) {
                    included.add(i);
                } else {
                    excluded.add(i);
                }
            }

            updateUi();
        }

    }

    /**
     * The two lists never share an index. Moving an image always adds it to one list and removes
     * it from the other.
     */
    private ImageList included;
    private ImageList excluded;
    private PhotoPagerAdapter includedAdapter;
    private PhotoPagerAdapter excludedAdapter;
    private ViewPager includedPager;
    private ViewPager excludedPager;
    private TabHost tabHost;
    private Button includeButton;
    private Button excludeButton;
    private Spinner imagesPerPageSpinner;
    private String includedTitle;
    private String excludedTitle;
    private long clockId;
    private SharedPreferences prefs;
    /**
     * Key for this clock's stored file names, computed once in onCreateDialog.
     */
    private String prefsKey;

    private void saveSelection(final int[] valuesArray,
                               final DialogInterface dialog, int which) {
        // Save resulting image set
        final PhotoFolder images = included.getImages();
        // Collects the names of the included images in pager order. The set form drops that order.
        final HashSet<String> imageFilenames = new HashSet<>();

        for (int i = 0; i < included.size(); i++) {
            int pos = included.getItem(i);
            imageFilenames.add(images.getName(pos));
        }

        // Save images per page
        final int position = imagesPerPageSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected. That case, or any position
        // outside the array, falls back to 1 image per page.
        final int imagesPerPage = position >= 0 && position < valuesArray.length
                ? valuesArray[position] : 1;

        // Before the folder has loaded, the stored selection is kept.
        prefs.edit()
                .putStringSet(prefsKey, images != null ? imageFilenames : prefs.getStringSet(prefsKey, imageFilenames))
                .putInt(imagesPerPageKey(clockId), imagesPerPage)
                .apply();
    }

    /**
     * Refreshes buttons, list order, pagers and tab titles after the lists change.
     */
    void updateUi() {
        // A button is enabled only while its source list has an image, so onClick can always read
        // the current item.
        excludeButton.setEnabled(included.size() > 0);
        includeButton.setEnabled(excluded.size() > 0);

        included.sortItems();
        excluded.sortItems();

        // Setting the adapter again makes each pager rebuild its pages from the changed list.
        includedPager.setAdapter(includedAdapter);
        excludedPager.setAdapter(excludedAdapter);

        // Child 0 is the included tab and child 1 the excluded tab, matching the order of addTab.
        TabWidget tabWidget = tabHost.getTabWidget();
        TextView includedTab
                = tabWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        TextView excludedTab
                = tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);

        // Update tab titles
        if (includedTab != null) {
            // With 3 included images the tab reads "3 " followed by the included title.
            includedTab.setText(included.size() + " " + includedTitle);
        }
        if (excludedTab != null) {
            excludedTab.setText(excluded.size() + " " + excludedTitle);
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (id == R.id.exclude_button) {
            // Move the selected image from "included" to "excluded"
            final int position = includedPager.getCurrentItem();
            // The current page position is mapped to a folder index before the move.
            final int imageIndex = included.getItem(position);

            excluded.add(imageIndex);
            included.remove(imageIndex);

            updateUi();
        } else if (id == R.id.include_button) {
            // Move the selected image from "excluded" to "included"
            final int position = excludedPager.getCurrentItem();
            final int imageIndex = excluded.getItem(position);

            included.add(imageIndex);
            excluded.remove(imageIndex);

            updateUi();
        }
    }

    /**
     * Expects a "clock_id" long in the fragment arguments. The positive button's listener passes
     * the values array along to saveSelection.
     */
    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        clockId = getArguments().getLong("clock_id");
        includedTitle = getString(R.string.included);
        excludedTitle = getString(R.string.not_included);
        prefsKey = imageFilenamesKey(clockId);
        prefs = TPApp.getInstance().getPrefs();

        FragmentActivity activity = getActivity();
        final View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_customize_images_in_report, null);

        // Initialize tab host
        tabHost = view.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when a TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        includedPager = tabHost
                .findViewById(R.id.images_included);
        excludedPager = tabHost
                .findViewById(R.id.images_not_included);

        // The tags "1" and "2" only tell the tabs apart. The tab content is taken from the group
        // views.
        tabHost.addTab(tabHost.newTabSpec("1")
                .setContent(R.id.images_included_group)
                .setIndicator(includedTitle));
        tabHost.addTab(tabHost.newTabSpec("2")
                .setContent(R.id.images_not_included_group)
                .setIndicator(excludedTitle));

        // Initialize buttons
        excludeButton = tabHost.findViewById(R.id.exclude_button);
        excludeButton.setOnClickListener(this);
        includeButton = tabHost.findViewById(R.id.include_button);
        includeButton.setOnClickListener(this);

        // Get the array of possible values for images per page
        final int[] valuesArray = getResources().getIntArray(R.array.images_per_page);
        // Select current value in images per page list
        final int imagesPerPageValuePosition = Math
                .max(0, Arrays.binarySearch(valuesArray,
                        getImagesPerPage(clockId)));
        // binarySearch above needs the resource array sorted ascending. For a stored value missing
        // from the array it returns a negative number, and max turns that into position 0. For
        // example, searching {1, 2, 4} for 3 returns -3, so the first entry is selected.
        imagesPerPageSpinner = view.findViewById(R.id.images_per_page_spinner);
        imagesPerPageSpinner.setSelection(imagesPerPageValuePosition);

        // Create empty lists of images
        included = new ImageList();
        excluded = new ImageList();
        // The adapters wrap the list objects themselves, so later changes to a list show up once
        // updateUi sets the adapter again.
        includedAdapter = new PhotoPagerAdapter(included);
        excludedAdapter = new PhotoPagerAdapter(excluded);
        includedPager.setAdapter(includedAdapter);
        excludedPager.setAdapter(excludedAdapter);

        // Loading runs off the main thread. Until it finishes, both lists are empty and their
        // pagers show nothing.
        new LoadImagesTask().execute(clockId);

        // Create the dialog
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(R.string.customize_images)
                .setPositiveButton(android.R.string.ok,
                        (dialogInterface, which) ->
                                saveSelection(valuesArray, dialogInterface, which))
                .create();
    }

}
