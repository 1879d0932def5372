/*
 * Records microphone audio into a new timestamped MP3 in an external-storage Recordings folder
 * through one reused RecMicToMp3, and shows the elapsed time as hh:mm:ss. The start and stop
 * buttons switch the enabled buttons between recording and finished states, and a finished file
 * can be played or sent to an editor activity. onCreate sets up the views, the status toasts and a
 * banner ad, then run() starts a CSampler and keeps a reference to the CDrawer's thread. onPause
 * puts the sampler and draw thread to sleep, and onResume waits for both to stop before restarting
 * them.
 */
package com.dalvoto.mp3.cutter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class RecoderActivity extends Activity{
	private Recorder myRecorder;
	private Button start, stop, play,edit;
	private String audioFile;
	private Handler handler;
	private Runnable runnable;
	private Boolean recording;
	private TextView tv;
	private CSampler sampler;
	private CDrawer mdrawer;
	/**
	 * Set by onRestart; the next onResume then skips mdrawer.Restart(true) and clears it.
	 */
	private Boolean m_bStart = false;
	private View.OnClickListener listener;
	private CDrawer.CDrawThread mDrawThread;
	private RecMicToMp3 mRecMicToMp3;
	private static final String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Elapsed seconds, minutes and hours for the time label, zeroed by processHandler and advanced
	 * by its runnable.
	 */
	int s = 0;
	int m = 0;
	int h = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recoder);
		mdrawer = (CDrawer) findViewById(R.id.drawer);
		tv = (TextView)findViewById(R.id.recordTimeTv);
		start = (Button) findViewById(R.id.start_record);
		stop = (Button) findViewById(R.id.stop_record);
		play = (Button) findViewById(R.id.recordPlay);
		edit = (Button)findViewById(R.id.recordEdit);
		// Only start is enabled at launch, because play, edit and stop all need a recording first.
		play.setEnabled(false);
		edit.setEnabled(false);
		stop.setEnabled(false);
		this.m_bStart = false;
	
		
		// The first output path; each start picks a new one, so an earlier recording is kept.
		audioFile = getNewAudioFile().getAbsolutePath();
		
		// Built once and reused; each start only changes its file path.
		mRecMicToMp3 = new RecMicToMp3(audioFile , 44100);
		// Show the recorder's status and error messages
		mRecMicToMp3.setHandle(new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case RecMicToMp3.MSG_REC_STARTED:
	                Toast.makeText(getApplicationContext(), "MSG_REC_STARTED", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_REC_STOPPED:
	            	
	                Toast.makeText(getApplicationContext(), "MSG_REC_STOPPED", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_GET_MIN_BUFFERSIZE:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_GET_MIN_BUFFERSIZE", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_CREATE_FILE:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_CREATE_FILE", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_REC_START:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_REC_START", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_AUDIO_RECORD:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_AUDIO_RECORD", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_AUDIO_ENCODE:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_AUDIO_ENCODE", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_WRITE_FILE:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_WRITE_FILE", Toast.LENGTH_LONG).show();
	                break;
	            case RecMicToMp3.MSG_ERROR_CLOSE_FILE:
	                Toast.makeText(getApplicationContext(), "MSG_ERROR_CLOSE_FILE", Toast.LENGTH_LONG).show();
	                break;
	            default:
	                break;
	            }
	        }
	    });
		
		// Create a banner AdView, add it to the layout and load a request.
      try{
   	   AdView adView = new AdView(getApplicationContext());
   	   adView.setAdSize(AdSize.BANNER);
   	   adView.setAdUnitId(adUnitId);
   	   LinearLayout adContainer = (LinearLayout)findViewById(R.id.adView_l);
   	   adContainer.addView(adView);
   	  AdRequest adRequest = new AdRequest.Builder().build();
   	  // Start loading the ad in the background.
   	adView.loadAd(adRequest);
      
      }catch(Exception c){
   	   // An ad setup failure only shows a toast, so onCreate still reaches run().
   	   Toast.makeText(getApplicationContext(),"Error: "+c.getMessage(), Toast.LENGTH_LONG).show();
      }
      
      recording = false;
      // Runs after the views are found, since it uses mdrawer.
      run();
	}
	public void startRecord(View view) {
		stop.setEnabled(true);
		play.setEnabled(false);
		
		try{
			// Zeroes the counters and builds a fresh handler and runnable, so every recording's
			// label counts from zero.
			processHandler();
			// The first tick comes after a second and increments before it displays, so the label
			// reads 00:00:01 once a second has passed.
			handler.postDelayed(runnable, 1000);
		}catch (Exception e) {
		}
		Toast.makeText(getApplicationContext(),
				"Start Recording...", Toast.LENGTH_SHORT).show();
		// A new path is set before start(), so the encoder writes to a fresh file.
		audioFile = getNewAudioFile().getAbsolutePath();
		mRecMicToMp3.setFilePath(audioFile);
		mRecMicToMp3.start();
		stop.setEnabled(true);
		start.setEnabled(false);
		play.setEnabled(false);
		edit.setEnabled(false);
	}

	/**
	 * Stops the encoder and cancels the pending tick, so the label stays at the last elapsed time;
	 * play and edit then act on the path in audioFile.
	 */
	public void storRecord(View view) {
		stop.setEnabled(false);
		start.setEnabled(true);
		mRecMicToMp3.stop();
		Toast.makeText(getApplicationContext(), "Stop Recording",
				Toast.LENGTH_SHORT).show();
		try{
			// Removing the pending tick ends the runnable's chain of self-reposts.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
		}
		
		play.setEnabled(true);
		edit.setEnabled(true);
	}

	/**
	 * Sends the current path as ACTION_EDIT data to a named editor activity and closes this one;
	 * if startActivity throws, finish is skipped and the activity stays open.
	 */
	public void EditRecord(View view) {
		
		if(audioFile.equals("Not Started"))
		{
			Toast.makeText(getApplicationContext(),
					"Record file not fond!",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent intent;
			try {
			    intent =
			        new Intent(Intent.ACTION_EDIT, Uri.parse(audioFile));
	
			    
			    intent.putExtra("was_get_content_intent", true);
			    	intent.setClassName("com.dalvoto.mp3cutter.recorder.ringtoneMaker",
			        "com.dalvoto.mp3cutter.recorder.ringtoneMaker.RingdroidEditActivity");
				startActivity(intent);
			    finish();
			} catch (Exception e) {
			}
		}
	}

	public void playAudio(View view) {

		File file = new File(audioFile);
		Intent intent = new Intent(); 
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "audio/*");
		startActivity(intent);
	}
	@Override
	  protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	  	super.onActivityResult(requestCode, resultCode, data);
	 		if (requestCode == 1) {
	 			play.setEnabled(true);
				edit.setEnabled(true);
	 			
	   Uri u = data.getData();
	   try{
	   	audioFile = getRealPathFromURI(u);
	   } catch (Exception e) {
	   	audioFile = u.getPath();
	   }
	   
	   }
	 }
	
	/**
	 * Reads the DATA column of the first row of the query for this URI; getColumnIndexOrThrow
	 * throws if the column is absent.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Audio.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}

	/**
	 * Resets the elapsed time and creates the runnable that updates the
	 * time label once per second.
	 */
	private void processHandler() {
		s = 0;
		m = 0;
		h = 0;
		handler = new Handler();
		
		try{
			runnable = new Runnable() {

			public void run() {
				s++;
				// Rollover: s going from 59 to 60 resets to 0 and adds a minute, and m reaching 60
				// adds an hour; h=1, m=5, s=9 prints "01:05:09".
				if(s > 59)
				{
					s = 0;
					m++;
				}	
				if(m > 59)
				{
					m = 0;
					h++;
				}	
				String time = "";
				if(h < 10)
					time += "0"+h;
				else
					time += h;
				if(m < 10)
					time += ":0"+m;
				else
					time += ":"+m;
				if(s < 10)
					time += ":0"+s;
				else
					time += ":"+s;
				tv.setText(time);
						
				// Reposts itself each second until storRecord removes it.
				handler.postDelayed(runnable, 1000);
			}
		};
		} catch (Exception e) {
		}
	}
	  
	  /**
	   * Stops the sampler and draw thread loops and marks both sleeping before the platform pause.
	   */
	  protected void onPause(){
		    System.out.println("onPause");
		    this.sampler.SetRun( false );
		    this.mDrawThread.setRun( false );
		    this.sampler.SetSleeping( true );
		    this.mDrawThread.SetSleeping( true );
		    super.onPause();
		  }

		  protected void onRestart(){
		    super.onRestart();
		    this.m_bStart = true;
		  }
		  /**
		   * Polls every 500 ms until both the sampler and the drawer report GetDead2, then
		   * restarts the sampler, restarts the drawer unless resuming after onRestart, and wakes
		   * both.
		   */
		  protected void onResume(){
		    int i = 0;
		    // Wait until the sampler and drawer threads have stopped before restarting them
		    while (true)
		    {
		      if ((this.sampler.GetDead2()) && (this.mdrawer.GetDead2()))
		      {
		        this.sampler.Restart();
		        if (!this.m_bStart)
		          this.mdrawer.Restart(true);
		        this.sampler.SetSleeping( false );
		        this.mDrawThread.SetSleeping( false );
		        this.m_bStart = false;
		        super.onResume();
		        return;
		      }
		      try
		      {
		        Thread.sleep(500);
		        i++;
		        // While both are still running, asks the drawer to stop; after five sleeps, about
		        // 2.5 s, marks the draw thread dead through SetDead2.
		        if ((!this.sampler.GetDead2()) && (!this.mdrawer.GetDead2()))
		        	mdrawer.SetRun( false );
		        if (i > 4)
		        	mDrawThread.SetDead2( true );
		      }
		      catch (InterruptedException e)
		      {
		        e.printStackTrace();
		      }
		    }
		  }

		  protected void onStart(){
		    super.onStart();
		  }

		  protected void onStop(){
		    super.onStop();
		  }

		  /**
		   * Fetches the drawer's thread again on each call, so the buffer goes to the current
		   * thread.
		   */
		  public void setBuffer(short[] buffer){
		    this.mDrawThread = mdrawer.getThread();
		    this.mDrawThread.setBuffer(buffer);
		  }

		  /**
		   * Creates the draw thread reference and the sampler only when they are null, so later
		   * calls reuse them; a failed Init is ignored and recording and sampling still start.
		   */
		  public void run(){
		    try
		    {
		      if (this.mDrawThread == null)
		        this.mDrawThread = mdrawer.getThread();
		      if (this.sampler == null)
		        this.sampler = new CSampler(this);
		      this.mdrawer.setOnClickListener(this.listener);
		      if (this.sampler != null)
		      {
		        try
		        {
		          this.sampler.Init();
		        }
		        catch (Exception e)
		        {
		        }
		        this.sampler.StartRecording();
		        this.sampler.StartSampling();
		      }
		    }
		    catch (NullPointerException e)
		    {
		      Log.e("Main_Run", "NullPointer: " + e.getMessage());
		    }
		  }

	private File getNewAudioFile() {
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
			// Day and month are two digits each, the month counted from 1, e.g. "05032024";
			// %k pads single-digit hours with a space.
			String date = today.format("%d%m%Y");
			String time = today.format("%k%M%S");
			// With %k, 9:07:05 gives " 90705", so the name contains a space; two starts in the
			// same second get the same name.
			String afileName = "Rec" + date + time;
		File folder = new File(Environment.getExternalStorageDirectory()
				+ "//media//Recordings");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, afileName + ".mp3");
		try {
			if (file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
		}
		return file;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends any recording still running when the activity is destroyed.
		mRecMicToMp3.stop();
		 
	}
}
