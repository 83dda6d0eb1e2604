/*
 * Shows every file in the app's picture folder as a grid of thumbnails and opens a tapped picture
 * in ImageDetails. onCreate starts MyGalleryAsy. Its background step calls readImage, which fills
 * imageFileList with names and photo with decoded bitmaps. Its final step installs an ImageAdapter
 * whose cell height is a third of the screen width. The adapter reads photo directly and gets each
 * scaled copy from cacheImage, which keeps them in cache keyed by position. When ImageDetails
 * reports a deletion, onStart clears this state and starts the load again.
 */
package com.melsavik.photos.background.changer.free.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.melsavik.photos.background.changer.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MySavedPics extends Activity {
    /**
     * Full-size bitmaps in folder order; an entry is null where decodeFile could not read a file.
     * The adapter's count is this list's size.
     */
    private ArrayList<Bitmap> photo = new ArrayList<Bitmap>();
    /**
     * Scaled thumbnails keyed by grid position; they are valid only for the photo list they were
     * made from.
     */
    private HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();
    private String newFolder = "/Studio_Photo_bg_Changer/";
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    private String _location;
    /**
     * Names from the folder listing, in the same order photo was filled, so a grid position picks
     * the matching file name.
     */
    private String imageFileList[];

    private GridView gridView;
    private ImageAdapter imageAdapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_work);


        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getResources().getString(R.string.banner_adv));
        layout.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                Intent intent = new Intent(MySavedPics.this,ImageDetails.class);
                // Only the bare name is passed; ImageDetails rebuilds the full path using the same
                // storage rule.
                intent.putExtra("ImgUrl", imageFileList[position]);
                MySavedPics.this.startActivity(intent);
            }
        });
        // Decoding runs off the UI thread; the grid gets its adapter only when the task finishes.
        new MyGalleryAsy().execute();
    }

	@Override
	protected void onStart() {
		super.onStart();
		if (ImageDetails.deleted) {
			// readImage only appends, so it needs a fresh list; otherwise the old bitmaps would
			// stay at the front.
			photo = new ArrayList<Bitmap>();
			// the old adapter would read photo while it is refilled, and stay over an empty folder
			gridView.setAdapter(null);
			// thumbnails are cached by position, so they are stale once the list is reloaded
			cache.clear();
			MyGalleryAsy task = new MyGalleryAsy();
			task.execute();
			// Reset right after the reload starts, so one deletion causes one reload.
			ImageDetails.deleted = false;
			
		}
	}
	/**
	 * Runs on the background thread. Any exception is swallowed, so a missing or unreadable folder
	 * just leaves photo empty and imageFileList unchanged.
	 */
	private void readImage() {
		try {
			if (isSdPresent()) {
				_location = extStorageDirectory + newFolder;

			} else {
				_location = getFilesDir() + newFolder;
				
			}
			
			File file = new File(_location);
			if (file.isDirectory()) {
				// list() returns null when the directory cannot be read, which the check below
				// handles.
				imageFileList = file.list();

				if (imageFileList != null) {
					for (int i = 0; i < imageFileList.length; i++) {
						try {
							// The name is trimmed only for decoding here; the click handler sends
							// the untrimmed name.
							photo.add(BitmapFactory.decodeFile(_location
									+ imageFileList[i].trim()));
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public class MyGalleryAsy extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		Bitmap mBitmap;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background read, and dismissed first thing in
			// onPostExecute.
			dialog = ProgressDialog.show(MySavedPics.this, "", "Loading ...",
					true);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			readImage();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// For example, a screen 1080 pixels wide gives 360, which becomes the height of each
			// grid cell.
			int width = metrics.widthPixels / 3;
			// An empty list sets no adapter; after a reload, the grid then stays blank because
			// onStart removed the old adapter.
			if (photo.size() > 0) {
				imageAdapter = new ImageAdapter(MySavedPics.this, width);
				gridView.setAdapter(imageAdapter);
			}
		}
	}

	/**
	 * Reads the outer photo list and cache, so it always shows whatever list photo currently
	 * refers to.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int width;

		/**
		 * Leaves width at 0, which would make cells zero pixels tall; onPostExecute uses the
		 * two-argument form.
		 */
		public ImageAdapter(Context c) {
			context = c;
		}

		public ImageAdapter(Context c, int w) {
			context = c;
			width = w;
		}

		public int getCount() {
			return photo.size();
		}

		/**
		 * No items or ids are exposed; the grid's click handler works from the position alone.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		private LayoutInflater inflater;

		public View getView(int position, View convertView, ViewGroup parent) {
			// Ignores convertView and inflates a new cell every time, then adds a fresh ImageView
			// that fills the width and is width pixels tall.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cell = inflater.inflate(R.layout.galleryadapter, null);
			RelativeLayout galleryLayout = (RelativeLayout) cell
					.findViewById(R.id.galleryLayout);

			ImageView imageView = new ImageView(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, width);
			galleryLayout.addView(imageView, rlp);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// The outer cell gets the same height, so every grid row is width pixels tall.
			galleryLayout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, width));

			// The scaled copy is made only on the first request for a position; later calls reuse
			// it until the cache is cleared.
			imageView.setImageBitmap(cacheImage(position));

			return cell;
		}

		public void updateItemList(ArrayList<Bitmap> list) {
			// Replacing the shared list and then calling notifyDataSetChanged makes the grid ask
			// getCount and getView again.
			photo = list;
			notifyDataSetChanged();
		};
	}

	/**
	 * Thumbnails are 1/6 of the source on each side, e.g. 1200x900 gives 200x150. On
	 * OutOfMemoryError the whole cache is emptied. The method then returns the unscaled source if
	 * scaling failed, or null if the error came earlier. A file that could not be decoded gives null.
	 */
	private Bitmap cacheImage(Integer i) {
		Bitmap bm = null;
		try {
			// A cached entry is returned even if photo has changed since, which is why onStart
			// clears the cache before reloading.
			if (cache.containsKey(i))
				bm = cache.get(i);
			else if (photo.get(i) != null) {
				bm = photo.get(i);
				bm = Bitmap.createScaledBitmap(photo.get(i),
						(bm.getWidth() / 6), (bm.getHeight() / 6), true);
				cache.put(i, bm);
			}
		} catch (OutOfMemoryError e) {
			cache.clear();
		}
		return bm;

	}

}
