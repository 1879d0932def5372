/*
 * Lists the videos the media store reports on external and then internal storage, and opens the
 * tapped one in ConverterActivty. onCreate shows a progress layout and starts a background task
 * that builds a merged cursor. The task stores that cursor and its row count in shared fields, and
 * onCreate then adds a banner ad. When the task finishes, it builds the adapter, which reads those
 * fields to draw each row. It also attaches the click handler and hides the progress layout.
 */
package com.dalvoto.mp3.cutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class VideoList extends Activity {
	/**
	 * Columns requested from both media store queries; the adapter and the click handler read the
	 * file path from DATA.
	 */
	private String[] proj = { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.SIZE };
	/**
	 * Index of the DATA column in the merged cursor, set by the adapter constructor and set again
	 * on each click.
	 */
	private int video_column_index;
	private ListView videolist;
	private Cursor videocursor;
	/**
	 * Row count of the merged cursor, written in the background and returned by getCount.
	 */
	int count;
	private LinearLayout pb;
	
	// AdMob banner ad unit
	private static final String adUnitId = "YOUR_AD_UNIT_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		pb = (LinearLayout) findViewById (R.id.pbLayout);
		// Stays visible until onPostExecute hides it once the list has its adapter.
		pb.setVisibility(View.VISIBLE);
		
		this.init_phone_video_grid();
		
		// Banner ad
				try {
					AdView adView = new AdView(getApplicationContext());
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(adUnitId);
					LinearLayout layout = (LinearLayout) findViewById(R.id.adView_l);
					layout.addView(adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} catch (Exception e) {
					// Ad setup failures only show a toast; the video list still loads.
					Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
	}

	private void init_phone_video_grid() {
		System.gc();
		new loadData().execute();
	}

	// Combines videos from external and internal storage into one cursor
	private Cursor getCursor()
    {
        Cursor extCursor = getExternalVideoCursor(null, null);
        Cursor intCursor = getInternalVideoCursor(null, null);

        // External rows come first, then internal ones, each sorted by title. For example, 3
        // external and 2 internal videos give a count of 5, and position 3 is the first internal
        // video.
        Cursor mergeCursor = new MergeCursor(new Cursor[] { extCursor, intCursor });

        startManagingCursor(mergeCursor);
        return mergeCursor;
    }
	
	private Cursor getInternalVideoCursor(String criteria, String[] params)
    {
        // Null criteria and params select every row.
        return managedQuery( MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                proj, criteria, params, MediaStore.Video.Media.TITLE);
    }

    private Cursor getExternalVideoCursor(String criteria, String[] params)
    {
        return managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, criteria, params, MediaStore.Video.Media.TITLE);
    }

	public class VideoAdapter extends BaseAdapter {

		public VideoAdapter(Context c) {
			// Needs videocursor already set, so it is only built in onPostExecute, after
			// doInBackground has run.
			video_column_index = videocursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		}

		@Override
		public int getCount() {
			return count;

		}

		@Override
		public Object getItem(int position) {
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.gc();

			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated on every call because convertView is ignored, so each visible
			// row decodes its thumbnail again.
			View rowView = inflater.inflate(R.layout.video_row, null, true);

			TextView tv = (TextView) rowView.findViewById(R.id.videoName);
			ImageView iv = (ImageView) rowView.findViewById(R.id.videoThraumbnile);

			// The cursor is shared with the click handler, so it is moved to the requested row
			// before each read.
			videocursor.moveToPosition(position);
			String Vname = videocursor.getString(video_column_index);
			File file = new File(Vname);
			String filePath = file.getAbsolutePath();
			
			tv.setText(Vname);
			
			// Decoded on the UI thread; when it returns null, the image keeps its layout default.
			Bitmap thumb1 = ThumbnailUtils.createVideoThumbnail(filePath,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			if (thumb1 != null) {
				iv.setImageBitmap(thumb1);
			}
			return rowView;
		}

	}

	private class loadData extends AsyncTask<Integer, Integer, Integer> {
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the UI thread; onPostExecute, which reads these fields, only runs after
			// this returns.
			videocursor = getCursor();
			count = videocursor.getCount();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			videolist = (ListView) findViewById(R.id.listView1);

			VideoAdapter adp = new VideoAdapter(getApplicationContext());
			videolist.setAdapter(adp);
			
			videolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					System.gc();
					video_column_index = videocursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					// Positions match the adapter's rows because both use the same merged cursor.
					videocursor.moveToPosition(position);
					String filename = videocursor.getString(video_column_index);

					Intent intent = new Intent(VideoList.this,
							ConverterActivty.class);
					// Passes the full file path under the "fileName" key.
					intent.putExtra("fileName", filename);

					startActivity(intent);

				}

			});
			pb.setVisibility(View.GONE);
			}
	}
}
