package com.dalvoto.mp3.cutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

import tmn.mp3converter.ConverterBackendNative;

/**
 * Converts the video named in the "fileName" extra to an mp3 beside it. The native converter runs
 * on a worker thread while a UI runnable polls progress.
 */
public class ConverterActivty extends Activity implements
		ConverterBackendNative.progresshandler {
	private ConverterBackendNative convar = new ConverterBackendNative();
	ListAdapter adapter;
	private Button con, abort;
	private TextView tv;
	private Context context;
	private String audioFile, videoFile;
	private static final int bitRate = 128;
	private static ProgressBar pb;
	private Handler handler = new Handler();
	private Thread th;
	private Runnable runnable;
	private boolean flag = false;
	private boolean failed = false;
	private float percent = 0;
	private TextView pbTv;
	private static final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_converter_activty);
		con = (Button) findViewById(R.id.start_convert);
		abort = (Button) findViewById(R.id.stop_convert);
		// Abort stays disabled until Start is pressed, which is also the only place th is started.
		abort.setEnabled(false);
		pb = (ProgressBar) findViewById(R.id.progconv);
		pb.setMax(100);
		pbTv = (TextView) findViewById(R.id.pbTv);
		tv = (TextView) findViewById(R.id.tv);
		context = getApplicationContext();
		Intent i = getIntent();
		videoFile = i.getStringExtra("fileName");
		audioFile = getAudioFile(videoFile);
		tv.setText(videoFile);

		/**
		 * Start converting
		 */
		con.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				con.setEnabled(false);
				abort.setEnabled(true);
				pbTv.setText("Progress: Started");
				// The first progress text update comes 500 ms after Start; the runnable then
				// reposts itself every 800 ms until flag is set.
				handler.postDelayed(runnable, 500);
				/*
				 * Statring the thread
				 */
				th.start();
			}
		});
		/**
		 * Stop conversion
		 */
		abort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					convar.setAbort(1);
				} catch (Exception e) {

				}
				try {
					if (th.isAlive()) {
						th.stop();
					}
				} catch (Exception e) {

				}
				try {
					handler.removeCallbacks(runnable);
				} catch (Exception e) {

				}
				percent = 0;
				con.setEnabled(true);
				abort.setEnabled(false);
				pb.setProgress(0);
				pbTv.setText("Progress: aborted");
				// A Thread can be started only once, so reopening this activity with the same file
				// gives Start a fresh th.
				Intent i = new Intent(ConverterActivty.this,
						ConverterActivty.class);
				i.putExtra("fileName", videoFile);
				startActivity(i);
				finish();
			}
		});
		/*
		 * setting the progress handler for conversion library
		 */
		convar.setProgressHandler(this);
		try {

			runnable = new Runnable() {

				@Override
				public void run() {
					// The worker sets flag once convert returns or throws; a throw shows failed.
					if (flag) {
						abort.setEnabled(false);
						pbTv.setText(failed ? "Progress: failed" : "Progress: Completed");
						if (th.isAlive()) {
							try {
								th.stop();
							} catch (Exception e) {
								/*
								 * Do nothing
								 */
							}
							try {
								handler.removeCallbacks(runnable);

							} catch (Exception e) {
								/*
								 * Do nothing
								 */
							}
						}
					} else {
						pbTv.setText("Progress: " + percent + "%");
						handler.postDelayed(runnable, 800);
					}
				}
			};
		} catch (Exception e) {

		}

		/*
		 * Initializing the thread
		 */
		th = new Thread(new Runnable() {

			@SuppressLint("Wakelock")
			public void run() {
				PowerManager.WakeLock wl = null;
				// The wake lock is taken only below Honeycomb MR2, and the release checks the same
				// condition, so wl is never null there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Default");
					wl.acquire();
				}
				try {
					// Abort is cleared before converting and set again once convert returns.
					convar.setAbort(0);
					convar.convert(videoFile, audioFile, bitRate);
					convar.setAbort(1);
				} catch (Exception e) {
					failed = true;
				}
				flag = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					wl.release();
				}
			}
		});

		// An existing mp3 only triggers a notice; Start stays enabled and runs the conversion
		// again.
		File f = new File(audioFile);
		if (f.isFile()) {
			/*
			 * The file is already converted Inform user
			 */
			Toast.makeText(
					context,
					"Selected video is already converted.Press \"Play\" to play the song",
					Toast.LENGTH_LONG).show();
		}

		try {
			/*
			 * Initializing the ADMOB
			 */
			AdView adView = new AdView(getApplicationContext());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(adUnitId);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.adView_l);
			linearLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception e) {
			/*
			 * Inform user about error
			 */
			Toast.makeText(getApplicationContext(),
					"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used for playing media with available apps
	 * 
	 * @param v
	 *            View of the Button "Play" in UI
	 */
	public void playAudio(View v) {
		File f = new File(audioFile);
		if (f.isFile()) {
			/*
			 * Creating the intent for opening the audio file with audio media
			 * players
			 */
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f), "audio/*");
			startActivity(intent);
		} else {
			Toast.makeText(context, "Not converted yet", Toast.LENGTH_SHORT)
					.show();
		}
	}
/***
 * Editing the audio file using ringtone maker 
 * @param v view of the calling button in UI
 */
	public void editAudio(View v) {
		if (audioFile != null) {
			try {
				Uri audioUri = Uri.parse(audioFile);
				Intent intent = new Intent(Intent.ACTION_EDIT, audioUri);
				intent.putExtra("was_get_content_intent", true);
				// If the editor package is not installed, startActivity throws, the catch ignores
				// it, and this activity stays open.
				intent.setClassName(
						"com.dalvoto.mp3cutter.recorder.ringtoneMaker",
						"com.dalvoto.mp3cutter.recorder.ringtoneMaker.RingdroidEditActivity");
				startActivity(intent);
				finish();
			} catch (Exception e) {

			}
		} else {
			Toast.makeText(context, "Not converted yet", Toast.LENGTH_SHORT)
					.show();
		}
	}
/**
 * Converting video file to audio file (change the file extension)
 * @param videoFile path to video file
 * @return - Path to audio file 
 */
	public static String getAudioFile(String videoFile) {
		// Replaces everything after the last dot, so "/sdcard/clip.mp4" becomes
		// "/sdcard/clip.mp3". A file name with no dot gets .mp3 added.
		int indx = videoFile.lastIndexOf(".");
		if (indx <= videoFile.lastIndexOf("/"))
			indx = videoFile.length();
		return videoFile.substring(0, indx) + ".mp3";
	}

	@Override
	public void onBackPressed() {

		try {

			handler.removeCallbacks(runnable);

		} catch (Exception e) {

		}
		try {
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {

		}

		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		try {
			convar.setAbort(1);
		} catch (Exception e) {

		}
		try {

			handler.removeCallbacks(runnable);

		} catch (Exception e) {

		}
		try {
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
		// Leaving the screen asks the native converter to abort and stops the progress polling.
		try {
			convar.setAbort(1);
		} catch (Exception e) {

		}
		try {

			handler.removeCallbacks(runnable);

		} catch (Exception e) {

		}
		try {
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void updateprogress(float prog) {

		// prog is a fraction: 0.37 gives percent 37.0, shown as "Progress: 37.0%" with a bar value
		// of 37.
		percent = prog * 100;
		pb.setProgress((int) percent);
	}

	private boolean isInternetAvilable() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only a mobile or Wi-Fi connection counts as online.
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
				|| connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			/*
			 * There is a internet
			 */
			return true;
		} else {
			/*
			 * There is no internet
			 */
			return false;
		}

	}
}
