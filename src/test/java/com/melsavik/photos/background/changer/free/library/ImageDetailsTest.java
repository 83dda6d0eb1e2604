/*
 * Drives the picture screen ImageDetails under Robolectric. Each test writes a PNG into the app's
 * picture folder with MySavedPicsTest.picture, opens the screen on that file name, then taps its
 * delete, mail or share button. It then checks the dialog, the file, the toast or the send intent
 * that results. The static ImageDetails.deleted flag outlives a test, so it is cleared after each
 * one.
 */
package com.melsavik.photos.background.changer.free.library;

import static com.melsavik.photos.background.changer.free.library.MySavedPicsTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.melsavik.photos.background.changer.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailsTest {
    /**
     * The mail and share texts must end with this Play Store address, built from the test
     * application's package name.
     */
    private final String storeLink = "https://play.google.com/store/apps/details?id="
            + RuntimeEnvironment.getApplication().getPackageName();

    @After
    public void resetFlag() {
        // The flag is static, so a delete in one test would otherwise still read as true in the
        // next test run in the same JVM.
        ImageDetails.deleted = false;
    }

    /** Opens the picture screen as MySavedPics does, with the file name as "ImgUrl". */
    private ImageDetails open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetails.class).putExtra("ImgUrl", name);
        // setup() runs create, start and resume, so the layout is measured and the image view has
        // a size before any assert reads it.
        return Robolectric.buildActivity(ImageDetails.class, intent).setup().get();
    }

    /** Taps a button and returns the intent inside the chooser that it starts. */
    private Intent chosen(ImageDetails screen, int button) {
        screen.findViewById(button).performClick();
        // The button wraps its send intent in a chooser, so the real intent is unwrapped from
        // EXTRA_INTENT; getNextStartedActivity also takes it off the shadow's queue.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private AlertDialog askToDelete(ImageDetails screen) {
        screen.findViewById(R.id.delButton).performClick();
        // Robolectric records every dialog shown, and the latest one is the dialog this tap just
        // opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the click stays queued, and neither the file nor the finishing state
        // would change before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewShowsTheNamedPicture() throws Exception {
        picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 40, 30);

        ImageView image = open("a.png").findViewById(R.id.mainImageView);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // A positive height shows the view was laid out with the picture, not merely given a
        // drawable.
        assertTrue(image.getHeight() > 0);
    }

    @Test
    public void deleteAsksFirstAndOnlyAWorkingDeleteClosesTheScreen() throws Exception {
        File file = picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 40, 30);
        ImageDetails screen = open("a.png");

        AlertDialog dialog = askToDelete(screen);
        assertEquals(screen.getString(R.string.remove), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.delete_msg), shadowOf(dialog).getMessage().toString());
        // The negative answer removes nothing and leaves the screen open.
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());
        assertFalse(screen.isFinishing());

        // A second dialog is needed because the first one closed; the positive answer deletes the
        // file, raises the flag and finishes the screen.
        answer(askToDelete(screen), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertTrue(ImageDetails.deleted);
        assertTrue(screen.isFinishing());

        // Reset by hand because @After runs only at the end, and the flag must start false to show
        // that a failing delete leaves it unset.
        ImageDetails.deleted = false;
        ImageDetails again = open("a.png");
        // The file is already gone, so this delete fails: the screen shows an "error" toast, keeps
        // the flag false and stays open.
        answer(askToDelete(again), DialogInterface.BUTTON_POSITIVE);
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        assertFalse(ImageDetails.deleted);
        assertFalse(again.isFinishing());
    }

    @Test
    public void mailSendsThePictureWithTheStoreLink() throws Exception {
        File file = picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 40, 30);

        Intent send = chosen(open("a.png"), R.id.mailButton);

        assertEquals("image/JPEG", send.getType());
        // The screen must resolve the bare name "a.png" to the full file it was written to, since
        // the attachment is that file's Uri.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only the ending is pinned; any text the screen puts before the link may change.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(storeLink));
    }

    @Test
    public void shareSendsTheAppsStoreLink() throws Exception {
        picture(RuntimeEnvironment.getApplication().getFilesDir(), "a.png", 40, 30);
        ImageDetails screen = open("a.png");

        Intent send = chosen(screen, R.id.shareButton);

        // Share sends text only, with no picture attached, unlike mail.
        assertEquals("text/plain", send.getType());
        assertEquals(screen.getString(R.string.email_msg), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(screen.getString(R.string.email_title) + storeLink, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
