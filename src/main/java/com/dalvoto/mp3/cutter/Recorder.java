/*
 * Records microphone audio with a MediaRecorder into a timestamped file in the external Recordings
 * folder. start() schedules startRecording three seconds later on a Handler, and stop() cancels
 * that pending start, stops an active recording and releases the MediaRecorder. The status flag
 * blocks a second start and tells stop whether mr.stop() is needed.
 */
package com.dalvoto.mp3.cutter;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;

import java.io.File;

public class Recorder {

	private MediaRecorder mr;
	private boolean status;
	private String fileName;
	private Handler handler;
	private Runnable runnable;

	public Recorder() {
		fileName = "Not Started";
		mr = new MediaRecorder();
		status = false;
	}

	public void start() {
		handler = new Handler();
		try {
			runnable = new Runnable() {
				public void run() {
					startRecording();
				}
			};
			handler.postDelayed(runnable, 3000);
		} catch (Exception e) {
		}

	}

	private void startRecording() {
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		File f;
		String date;
		String time;
		// Skips setup when a recording is already running.
		if (status)
			return;

		try {
			mr.reset();
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			date = today.format("%d%m%Y");
			time = today.format("%k%M%S");
			f = createDirIfNotExist("Rec" + date + time);
			fileName = f.getAbsolutePath();
			mr.setOutputFile(fileName);
			mr.prepare();
			// Waits 1.2 s between prepare and start on the handler's thread.
			Thread.sleep(1200);
			mr.start();
			status = true;
		} catch (Exception ex) {
			// No recording was set up after all.
			fileName = "Not Started";
		}
	}

	public void stop() {
		try {
			// A recording that has not begun yet will not begin.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
		}
		if (status) {
			mr.stop();
			mr.reset();
			status = false;
		}
		// After release, the reset in startRecording throws, which sets fileName back to "Not
		// Started".
		mr.release();
	}

	private File createDirIfNotExist(String afileName) {

		File folder = new File(Environment.getExternalStorageDirectory()
				+ "//media//Recordings");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, afileName + ".mp3");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
		}
		return file;
	}

	public String getFileName() {
		return fileName;
	}
}
