/*
 * Covers a watch's photos in the editor: taking one through a camera app, importing one from a
 * picker, paging and deleting in the manager dialog, and offering camera apps to install. Pictures
 * live in the watch's folder from getPictureFile(id). The editor's image grid, the image count,
 * the watch's stored image in ClockDatabase and the list-row thumbnail all follow that folder.
 * Camera and picker results are fed back with receiveResult, and the tests wait on the main looper
 * until background loading shows in the views.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import app.photo.PhotoFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Issue 8: a watch's photos, taken, imported and managed in the editor; the grid and the list
 * thumbnail follow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchPhotosTest
{
    /**
     * Writes a blank JPEG of the given size and closes the stream, so the file is complete before
     * the app reads it.
     */
    static void jpeg(OutputStream out, int width, int height) throws Exception
    {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
    }

    static Fragment form(WatchEditActivity editor)
    {
        return editor.getSupportFragmentManager().findFragmentById(R.id.watch_edit_fragment);
    }

    /**
     * Idles the main looper first, so pending dialog fragment transactions are committed before
     * the lookup by tag.
     */
    static DialogFragment shown(Fragment host, String tag)
    {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    static GridLayout grid(WatchEditActivity editor)
    {
        GridLayout grid = editor.findViewById(R.id.image_grid);
        return grid;
    }

    /** Waits until the list row shows a thumbnail this wide: the adapter the list and the save dialog use. */
    static void assertThumbnail(WatchEditActivity editor, int width) throws Exception
    {
        // The adapter is built with a null argument over a fresh cursor from getClocksWithLatest;
        // with a single watch in the database, row 0 is that watch.
        WatchListAdapter adapter = new WatchListAdapter(null);
        adapter.swapCursor(ClockDatabase.getInstance().getClocksWithLatest());
        ListView parent = new ListView(editor);
        WatchesTest.waitFor(() ->
        {
            ImageView image = adapter.getView(0, null, parent).findViewById(R.id.watch_image);
            // The bitmap width tells which picture the row shows, since the tests write pictures
            // of distinct widths.
            return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
        });
    }

    /** As on a device, the public Pictures folder lies in external storage, which the provider shares. */
    @Before
    public void deviceStorage()
    {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void cameraPhotoJoinsGridAndList() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        WatchEditActivity editor = WatchEditTest.open(0, id, true);
        editor.findViewById(R.id.take_photo).performClick();
        shown(form(editor), "take_photo").getDialog().findViewById(R.id.installed_app).performClick();

        // The camera intent must carry an output URI from the app's file provider under
        // pictures/<id>/; the regex strips the file name so only the folder part is compared.
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.brinolio.fileprovider/pictures/" + id + "/", target.toString().replaceAll("[^/]*$", ""));
        // The camera app writes its picture where the provider's URI points and answers OK.
        File photo = new File(TPApp.getInstance().getPictureFile(id), target.getLastPathSegment());
        jpeg(new FileOutputStream(photo), 400, 300);
        // The result carries no data intent; the app finds the picture at the output URI it asked
        // for.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        WatchesTest.waitFor(() -> grid(editor).getChildCount() == 1);
        assertEquals(editor.getString(R.string.images, 1), WatchEditTest.text(editor, R.id.images));
        assertTrue(editor.findViewById(R.id.manage_images).isEnabled());
        // The new photo becomes the watch's stored image, and the list thumbnail is 400 wide to
        // match it.
        assertEquals(photo, db.getWatchImage(id));
        assertThumbnail(editor, 400);
    }

    @Test
    public void importedImageJoinsTheWatch() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        WatchEditActivity editor = WatchEditTest.open(0, id, true);
        editor.findViewById(R.id.import_image).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A gallery app hands back the chosen image.
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        jpeg(image, 300, 400);
        // registerInputStream serves the JPEG bytes when the app opens the chosen URI, which is
        // what the import reads from.
        shadowOf(editor.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(image.toByteArray()));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

        WatchesTest.waitFor(() -> grid(editor).getChildCount() == 1);
        // The import copies the image into the watch's folder, which then holds exactly one file,
        // and the thumbnail is 300 wide.
        assertEquals(1, TPApp.getInstance().getPictureFile(id).list().length);
        assertThumbnail(editor, 300);
    }

    @Test
    public void managerPagesAndDeletesWithConfirmation() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        long id = WatchesTest.addWatch(db, "Omega", "Speedmaster", 0f, 0f);
        File dir = TPApp.getInstance().getPictureFile(id);
        dir.mkdirs();
        // Two pictures 400 and 200 wide go straight into the folder before the editor opens, so
        // the grid loads both.
        jpeg(new FileOutputStream(new File(dir, "a.jpg")), 400, 300);
        jpeg(new FileOutputStream(new File(dir, "b.jpg")), 200, 100);
        WatchEditActivity editor = WatchEditTest.open(0, id, true);
        WatchesTest.waitFor(() -> grid(editor).getChildCount() == 2);
        PhotoFolder folder = ((WatchEditActivityFragment) form(editor)).getPhotoFolder();
        // The test does not assume the folder's order: whichever file is at index 1 is the one to
        // delete, and it is made the stored image.
        File doomed = folder.getFile(1);
        File kept = folder.getFile(0);
        db.saveWatchImage(id, doomed);

        editor.findViewById(R.id.manage_images).performClick();
        DialogFragment manager = shown(form(editor), "manage_images");
        ViewPager pager = manager.getDialog().findViewById(R.id.photo_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 in the pager shows folder index 1, so delete targets the stored image.
        pager.setCurrentItem(1);
        manager.getDialog().findViewById(R.id.delete).performClick();
        ((AlertDialog) shown(manager, "delete_image").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After confirmation the file is gone, the pager shrinks to one page and the stored image
        // moves to the remaining file.
        assertFalse(doomed.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(kept, db.getWatchImage(id));

        ((AlertDialog) manager.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchesTest.waitFor(() -> grid(editor).getChildCount() == 1);
        // The expected width follows the kept file's name, since the file at index 0 is not fixed.
        assertThumbnail(editor, kept.getName().equals("a.jpg") ? 400 : 200);
    }

    @Test
    public void installCameraAppOpensTheStore() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        // The model text does not matter here; taking photos only needs a saved watch id.
        WatchEditActivity editor = WatchEditTest.open(0, WatchesTest.addWatch(db, "Omega", "X", 0f, 0f), true);
        editor.findViewById(R.id.take_photo).performClick();
        shown(form(editor), "take_photo").getDialog().findViewById(R.id.install_app).performClick();
        ListView apps = shown(form(editor), "install_camera_app").getDialog().findViewById(R.id.list);
        // The first entry in the install list starts a store-page intent, whose data string is
        // checked.
        shadowOf(apps).performItemClick(0);
        assertEquals("market://details?id=net.sourceforge.opencamera",
                shadowOf(editor).getNextStartedActivity().getDataString());
    }
}
