/*
 * Launches the gallery as the launcher does and checks that MySavedPics shows each file of the
 * Studio_Photo_bg_Changer folder as a grid cell with a scaled thumbnail. It also checks that the
 * app falls back from external storage to filesDir, opens ImageDetails on a tap and rebuilds the
 * grid when resumed with ImageDetails.deleted set. Loading runs on AsyncTask's serial executor and
 * then posts to the main looper. Every launch or resume must therefore be followed by awaitGallery
 * before the grid is read. The picture helper is shared with ImageDetailsTest.
 */
package com.melsavik.photos.background.changer.free.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.melsavik.photos.background.changer.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MySavedPicsTest {
    /**
     * Kept in a field so comeBackAfterDeleting can drive the same activity through pause, stop,
     * restart and resume.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void resetFlag() {
        ImageDetails.deleted = false;
    }

    /** Writes a w x h PNG into the app's picture folder under root. */
    static File picture(File root, String name, int w, int h) throws Exception {
        // The tests place every picture in this folder, under external storage or filesDir.
        File dir = new File(root, "Studio_Photo_bg_Changer");
        // mkdirs returns false when the folder already exists, which is expected when a test
        // writes a second picture.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough because the tests check sizes, not pixels; PNG is lossless,
            // so the quality value 100 has no effect.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the app as Android does, from its launcher intent, and waits until its grid is filled. */
    private GridView launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the class from the launcher intent proves the manifest makes MySavedPics the
        // entry point, which the first test asserts with instanceof.
        controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        awaitGallery();
        return controller.get().findViewById(R.id.gridView);
    }

    /** MyGalleryAsy decodes on AsyncTask's serial executor, then fills the grid on the main looper. */
    private static void awaitGallery() throws Exception {
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this no-op task can only run
        // after the queued decoding finishes.
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        // Waiting for the no-op task therefore waits for the decoding without reaching into
        // MyGalleryAsy; the 30 second limit stops a stuck load from hanging the test.
        queued.get(30, TimeUnit.SECONDS);
        // The grid is filled only once the main looper runs the posted result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture that the grid's cell at position shows. */
    private static Bitmap thumbnail(GridView grid, int position) {
        // Asking the adapter for a fresh view reads a cell's bitmap even when that cell is not
        // laid out; child 0 of the cell is its image view.
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        return ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap();
    }

    /** Leaves the grid, deletes file as ImageDetails does when its delete works, and comes back. */
    private void comeBackAfterDeleting(File file) throws Exception {
        // Stopping before the delete means the resume path, not the first launch, has to notice
        // that the file is gone.
        controller.pause().stop();
        file.delete();
        // This flag is what tells MySavedPics to reload on its next resume.
        ImageDetails.deleted = true;
        controller.restart().resume();
        awaitGallery();
    }

    @Test
    public void browseShowsEachPictureOfTheMountedStorageAsASquareCellWithASixthSizeThumbnail() throws Exception {
        // Only in the MEDIA_MOUNTED state does the app read external storage; the other tests keep
        // the default state and use filesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture(Environment.getExternalStorageDirectory(), "a.png", 600, 300);
        picture(Environment.getExternalStorageDirectory(), "b.png", 600, 300);

        GridView grid = launch();

        assertTrue(controller.get() instanceof MySavedPics);
        assertEquals(2, grid.getChildCount());
        // A cell's height equals a third of the screen width, so cells are square.
        int side = controller.get().getResources().getDisplayMetrics().widthPixels / 3;
        assertEquals(side, grid.getChildAt(1).getHeight());
        // Each side is a sixth of the file's: 600 x 300 gives 100 x 50, whatever the cell size.
        assertEquals(100, thumbnail(grid, 0).getWidth());
        assertEquals(50, thumbnail(grid, 0).getHeight());
    }

    @Test
    public void browseReadsTheFolderUnderFilesDirWhenStorageIsNotMounted() throws Exception {
        picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 60, 60);

        // The storage state is not set here, so the picture is found only under filesDir.
        assertEquals(1, launch().getAdapter().getCount());
    }

    @Test
    public void aMissingOrEmptyFolderOpensWithNoCells() throws Exception {
        // With no folder at all, the grid gets no adapter, not an empty one.
        assertNull(launch().getAdapter());

        new File(RuntimeEnvironment.getApplication().getFilesDir(), "Studio_Photo_bg_Changer").mkdirs();
        // Each launch builds a new activity, so this checks that an existing but empty folder also
        // leaves the adapter null.
        assertNull(launch().getAdapter());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy shadow decodes any file
    public void aFileThatCannotBeDecodedGetsAnEmptyCellBesideTheOthers() throws Exception {
        File folder = picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 60, 60).getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "b.txt"))) {
            out.write("not a picture".getBytes());
        }

        GridView grid = launch();

        // The text file still gets a cell, so both files count.
        assertEquals(2, grid.getChildCount());
        // the folder lists in no set order; exactly one cell, the text file's, has no picture
        assertTrue((thumbnail(grid, 0) == null) != (thumbnail(grid, 1) == null));
    }

    @Test
    public void tappingACellOpensImageDetailsWithItsFileName() throws Exception {
        picture(RuntimeEnvironment.getApplication().getFilesDir(), "only.png", 60, 60);
        GridView grid = launch();

        // A null view is enough to reach the grid's item click listener for position 0.
        grid.performItemClick(null, 0, 0);

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ImageDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals("only.png", opened.getStringExtra("ImgUrl"));
    }

    @Test
    public void backLeavesWithTheOpenMainCloseNextTransition() throws Exception {
        launch();

        controller.get().onBackPressed();

        assertTrue(controller.get().isFinishing());
        // The shadow records the pair passed to overridePendingTransition, so these asserts fail
        // if back finishes without setting it.
        assertEquals(R.anim.open_main, shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.close_next, shadowOf(controller.get()).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void comingBackAfterADeleteShowsTheRestOnceAndResetsTheFlag() throws Exception {
        File folder = picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 60, 60).getParentFile();
        picture(RuntimeEnvironment.getApplication().getFilesDir(), "b.png", 120, 60);
        GridView grid = launch();
        grid.performItemClick(null, 0, 0);
        // The folder order is not fixed, so the test asks which file cell 0 opens instead of
        // assuming a.png.
        String first = shadowOf(controller.get()).getNextStartedActivity().getStringExtra("ImgUrl");

        comeBackAfterDeleting(new File(folder, first));

        assertEquals(1, grid.getAdapter().getCount());
        // The remaining picture shows at a sixth of its width: if a.png was deleted, b.png's 120
        // gives 20; otherwise a.png's 60 gives 10.
        assertEquals(first.equals("a.png") ? 20 : 10, thumbnail(grid, 0).getWidth());
        // MySavedPics clears the flag after reloading, so a later resume does not reload again.
        assertFalse(ImageDetails.deleted);
    }

    @Test
    public void comingBackAfterDeletingTheLastPictureShowsNoCells() throws Exception {
        File only = picture(RuntimeEnvironment.getApplication().getFilesDir(), "only.png", 60, 60);
        GridView grid = launch();

        comeBackAfterDeleting(only);

        // Zero children shows the deleted file's cell is gone, not only that the count dropped.
        assertEquals(0, grid.getChildCount());
    }
}
