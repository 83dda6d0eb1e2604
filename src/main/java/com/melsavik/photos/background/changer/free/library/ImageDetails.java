/*
 * Shows one saved picture and lets the user delete, mail or share it. onCreate turns the file name
 * from the ImgUrl extra into a full path, using the external storage folder when it is mounted and
 * the app's files directory otherwise, then decodes and shows it. onClick sends each of the three
 * buttons to its own handler, and the mail and delete handlers both reuse that stored path. A
 * successful delete sets the static deleted flag and closes the screen; the gallery reads that
 * flag on its next start and reloads its list.
 */
package com.melsavik.photos.background.changer.free.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.melsavik.photos.background.changer.free.R;

import java.io.File;

public class ImageDetails extends Activity implements View.OnClickListener {
    TextView appName;
    private ImageView delButton, mailButton, shareButton;
    private ImageView mainImageView;
    /**
     * Starts as the bare file name from the extras and is replaced by the full path in onCreate;
     * sendemail and the delete dialog both rely on that full form.
     */
    private String imgUrl = null;
    /**
     * Folder relative to the storage root; the gallery screen uses the same string, so both
     * screens resolve the same files.
     */
    private String newFolder = "/Studio_Photo_bg_Changer/";
    /**
     * Read once when the activity object is built, not each time a path is assembled.
     */
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	/**
	 * Static, so it outlives this screen. It is set only after a file is removed, and the gallery
	 * reads and resets it in onStart.
	 */
	public static boolean deleted = false;
    RelativeLayout imageViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_detail);

        appName = (TextView) findViewById(R.id.appName);
        // The font is loaded from app assets outside the try block below, so a failure here is not
        // turned into a toast.
        Typeface font = Typeface.createFromAsset(getAssets(), "font.TTF");
        appName.setTypeface(font);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Any exception from ad setup, view lookup or decoding jumps to the catch, which shows the
        // exception text. The remaining steps are then skipped, including the listener
        // registration, so the buttons do nothing.
        try {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.menuTop);
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(getResources().getString(R.string.banner_adv));
            adContainer.addView(mAdView, params);
            mAdView.loadAd(new AdRequest.Builder().build());

            imageViewLayout = (RelativeLayout) findViewById(R.id.imageViewLayout);
            mainImageView = (ImageView) findViewById(R.id.mainImageView);
            delButton = (ImageView) findViewById(R.id.delButton);
            mailButton = (ImageView) findViewById(R.id.mailButton);
            shareButton = (ImageView) findViewById(R.id.shareButton);

            Bundle b = getIntent().getExtras();
            if (b != null) {
                imgUrl = b.getString("ImgUrl");
            }
            // This follows the same storage rule as the gallery's readImage, so the path matches
            // the folder the list came from. For example, "a.jpg" with mounted storage becomes the
            // storage root + "/Studio_Photo_bg_Changer/a.jpg".
            if (isSdPresent()) {
                imgUrl = extStorageDirectory + newFolder + imgUrl;
            } else {
                imgUrl = getFilesDir() + newFolder + imgUrl;
            }

            if (imgUrl != null) {
                // decodeFile returns null for a file it cannot decode, which leaves the image view
                // empty instead of throwing.
                Bitmap bitmap = BitmapFactory.decodeFile(imgUrl);
                mainImageView.setImageBitmap(bitmap);
            }

            delButton.setOnClickListener(this);
            mailButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True only when the state equals MEDIA_MOUNTED; a read-only mount counts as absent.
     */
    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the three buttons falls to default and is ignored.
        switch (v.getId()) {
            case R.id.delButton:
                confirmDelete();
                break;
            case R.id.mailButton:
                sendemail();
                break;
            case R.id.shareButton:
                btnShareOnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Shares only a text message with a store link built from the package name, not the picture
     * itself.
     */
    private void btnShareOnClick() {
        String appPkg = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Marks the chosen target activity to be cleared from this task when the task is reset.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_msg));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_title) + appPkg);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_app_via)));
    }

    private void sendemail() {
        // Any exception while building or launching the intent is shown as a toast instead of
        // ending the activity.
        try {
            String appPkg;
            // Builds a file: URI from the full path set in onCreate; it is attached below as the
            // stream extra.
            File pic = new File(imgUrl);
            Uri imageuri = Uri.fromFile(pic);

            appPkg = "https://play.google.com/store/apps/details?id=" + this.getPackageName();

            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append("Photo Background Changer Free App Available here..Play Link");
            // start and end are the text length before and after appending the link, so the
            // URLSpan covers exactly the link characters and not the preceding message.
            int start = text.length();
            text.append(appPkg);
            int end = text.length();
            text.setSpan(new URLSpan(appPkg), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String[] addresses = {"mymail@email.com", ""};
            sendIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample mail");
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageuri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/html");
            sendIntent.setType("image/JPEG");
            startActivity(Intent.createChooser(sendIntent, "Send mail client :"));


        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void confirmDelete() {
        // Nothing is deleted until the positive button is pressed; the negative button only closes
        // the dialog.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageDetails.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.remove));
        alertDialogBuilder.setMessage(getResources().getString(R.string.delete_msg));
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        File fileDelete = new File(imgUrl);
                        // File.delete reports failure by returning false rather than throwing, for
                        // example when the file is already gone, and that leads to the error
                        // toast.
                        boolean delete = fileDelete.delete();
                        if (delete) {
							// Set before finish so the gallery sees it in onStart when it comes
							// back to the front.
							deleted = true;
                            finish();
                        } else
                            Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
