/*
 * Robolectric tests of RecoderActivity with a shadowed microphone that always returns the same
 * level. They cover recording to MP3 files under media/Recordings, the timer label, Play and Edit
 * for recorded or picked files, the waveform and its pause and resume, Recorder's delayed start,
 * and CSleeper. Main-thread timing is driven with the looper clock, and background threads are
 * awaited in real time through waitFor. closeScreen waits for a started recording to report its
 * stop, so one test's messages never leak into the next.
 */
package com.dalvoto.mp3.cutter;

import static com.dalvoto.mp3.cutter.ConverterActivtyTest.hasMp3Frame;
import static com.dalvoto.mp3.cutter.ConverterActivtyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecoderActivityTest {
	/**
	 * Counts every read of the shadowed microphone, so a test can tell whether sampling stopped or
	 * resumed.
	 */
	private final AtomicInteger reads = new AtomicInteger();
	private ActivityController<RecoderActivity> controller;

	/** A microphone that hears a steady level of half the full scale, read at the pace of real time. */
	@Before
	public void feedMicrophone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				for (int i = 0; i < size; i++) {
					data[offset + i] = 16384;
				}
				try {
					// Each read takes as long as the audio it returns: 320 samples at 8000 Hz take
					// 40 ms. An interrupt ends the read with 0 samples.
					Thread.sleep(1000L * size / record.getSampleRate());
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	@After
	public void closeScreen() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// A recording ends on its own thread; its last message must not reach the next test.
		if (ShadowToast.showedToast("MSG_REC_STARTED")) {
			waitFor(() -> ShadowToast.showedToast("MSG_REC_STOPPED"));
		}
		// The source provider is global, so it is cleared for the next test.
		ShadowAudioRecord.clearSource();
	}

	private RecoderActivity open() {
		controller = Robolectric.buildActivity(RecoderActivity.class).setup();
		return controller.get();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static File recording() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "media/Recordings").listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void startRecordsTheMicrophoneIntoAnMp3AndTicksTheLabel() throws Exception {
		RecoderActivity screen = open();
		screen.findViewById(R.id.start_record).performClick();
		TextView time = screen.findViewById(R.id.recordTimeTv);
		// The label follows the main looper's clock, so idling exactly 1000 ms moves it by one
		// second.
		idleFor(1000);
		assertEquals("00:00:01", time.getText().toString());
		idleFor(1000);
		assertEquals("00:00:02", time.getText().toString());
		// Recording starts only after a delay, so this wait, which keeps idling the looper, must
		// pass before the file exists.
		waitFor(() -> ShadowToast.showedToast("MSG_REC_STARTED"));
		File mp3 = recording();
		// More than 4000 bytes means encoded frames are present, not just an empty file.
		waitFor(() -> mp3.length() > 4000);
		assertTrue(hasMp3Frame(Files.readAllBytes(mp3.toPath())));
		assertFalse(screen.findViewById(R.id.recordPlay).isEnabled());
	}

	private void recordAndStop(RecoderActivity screen) throws Exception {
		screen.findViewById(R.id.start_record).performClick();
		// These waits expect toasts named after the RecMicToMp3 status constants.
		waitFor(() -> ShadowToast.showedToast("MSG_REC_STARTED"));
		screen.findViewById(R.id.stop_record).performClick();
		waitFor(() -> ShadowToast.showedToast("MSG_REC_STOPPED"));
	}

	@Test
	public void stopClosesTheFileStopsTheTimerAndEnablesPlayAndEdit() throws Exception {
		RecoderActivity screen = open();
		recordAndStop(screen);
		assertTrue(screen.findViewById(R.id.recordPlay).isEnabled());
		assertTrue(screen.findViewById(R.id.recordEdit).isEnabled());
		TextView time = screen.findViewById(R.id.recordTimeTv);
		String stoppedAt = time.getText().toString();
		File first = recording();
		long size = first.length();
		// Three seconds of looper time and 300 ms of real time give the timer or a still-running
		// thread a chance to change the label or the file.
		idleFor(3000);
		Thread.sleep(300);
		assertEquals(stoppedAt, time.getText().toString());
		assertEquals(size, recording().length());
		assertTrue(hasMp3Frame(Files.readAllBytes(recording().toPath())));

		// A second recording keeps the first.
		ShadowToast.reset();
		recordAndStop(screen);
		assertEquals(2, first.getParentFile().listFiles().length);
		assertEquals(size, first.length());
	}

	@Test
	public void recordingSaysWhenItsFileCannotBeCreated() throws Exception {
		File media = new File(Environment.getExternalStorageDirectory(), "media");
		// A plain file takes the name of the Recordings directory, so no recording can be created
		// inside it.
		assertTrue(media.mkdirs() && new File(media, "Recordings").createNewFile());
		open().findViewById(R.id.start_record).performClick();
		waitFor(() -> ShadowToast.showedToast("MSG_ERROR_CREATE_FILE"));
	}

	@Test
	public void playOpensTheRecordingInAnAudioPlayer() throws Exception {
		RecoderActivity screen = open();
		recordAndStop(screen);
		screen.findViewById(R.id.recordPlay).performClick();
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(Uri.fromFile(recording()), player.getData());
		assertEquals("audio/*", player.getType());
	}

	@Test
	public void editHandsTheRecordingToTheRingtoneEditorOrSaysThereIsNone() {
		RecoderActivity screen = open();
		screen.findViewById(R.id.recordEdit).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		assertTrue(editor.getDataString().matches(".*/media/Recordings/Rec.*\\.mp3"));
		assertEquals("com.dalvoto.mp3cutter.recorder.ringtoneMaker", editor.getComponent().getPackageName());
		assertTrue(screen.isFinishing());

		controller.destroy();
		screen = open();
		// A picked Uri whose text is "Not Started", the name a Recorder reports before it records,
		// leaves Edit with no file to hand on.
		screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("Not Started")));
		screen.findViewById(R.id.recordEdit).performClick();
		assertEquals("Record file not fond!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedFileIsTakenFromTheMediaStoreOrTheUriPath() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		// The inserted MediaStore row gives a content Uri whose file path the screen looks up
		// through getRealPathFromURI.
		Uri song = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		RecoderActivity screen = open();
		screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(song));
		assertTrue(screen.findViewById(R.id.recordPlay).isEnabled() && screen.findViewById(R.id.recordEdit).isEnabled());
		screen.findViewById(R.id.recordPlay).performClick();
		assertEquals(Uri.fromFile(new File(screen.getRealPathFromURI(song))),
				shadowOf(screen).getNextStartedActivity().getData());

		screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/picked.mp3")));
		screen.findViewById(R.id.recordPlay).performClick();
		assertEquals("/sdcard/picked.mp3", shadowOf(screen).getNextStartedActivity().getData().getPath());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void waveformIsDrawnFromTheMicrophoneAndFollowsPauseAndResume() throws Exception {
		open();
		CDrawer drawer = controller.get().findViewById(R.id.drawer);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The 200 by 100 bitmap is drawn on the test thread and turns non-black at y 25 only once
		// the sampler's buffer has reached the drawer.
		waitFor(() -> {
			drawer.getThread().doDraw(new Canvas(bitmap));
			// half the full scale lies a quarter of the height from the top
			return bitmap.getPixel(100, 25) != Color.BLACK;
		});
		// The steady level never reaches the middle row, so y 50 stays black.
		assertEquals(Color.BLACK, bitmap.getPixel(100, 50));

		controller.pause();
		// Pausing must end the draw thread, and a read count that stays still over 300 ms shows
		// sampling stopped too.
		waitFor(drawer::GetDead2);
		Thread.sleep(300);
		int paused = reads.get();
		Thread.sleep(300);
		assertEquals(paused, reads.get());

		controller.resume();
		// This is checked right after resume: the dead flag must already be cleared before the new
		// draw thread runs.
		assertFalse(drawer.GetDead2());
		waitFor(() -> reads.get() > paused);
	}

	@Test
	public void recorderStartsThreeSecondsAfterStartIntoRecordings() {
		Recorder recorder = new Recorder();
		assertEquals("Not Started", recorder.getFileName());
		recorder.start();
		// Only the main looper's clock counts here: at 2900 ms the recording has not started, and
		// 100 ms more starts it.
		idleFor(2900);
		assertEquals("Not Started", recorder.getFileName());
		idleFor(100);
		assertTrue(recorder.getFileName().matches(".*/media/Recordings/Rec.*\\.mp3"));
		recorder.stop();

		// Stopped before its three seconds, it never records.
		Recorder stopped = new Recorder();
		stopped.start();
		stopped.stop();
		idleFor(3000);
		assertEquals("Not Started", stopped.getFileName());
	}

	@Test
	public void sleeperInitialisesItsSamplerAndKeepsTicking() throws Exception {
		RecoderActivity screen = open();
		controller.pause();
		CSampler sampler = new CSampler(screen);
		// Daemon, so a sleeper that never ends cannot keep the test JVM alive.
		Thread sleeper = new Thread(new CSleeper(screen, sampler));
		sleeper.setDaemon(true);
		sleeper.start();
		waitFor(() -> sleeper.getState() == Thread.State.TIMED_WAITING);
		// An interrupt during its timed wait must not end the sleeper.
		sleeper.interrupt();
		Thread.sleep(200);
		assertTrue(sleeper.isAlive());

		int before = reads.get();
		// Init is never called here, so reads can rise only if the sleeper opened the sampler's
		// microphone.
		sampler.StartRecording();
		sampler.Restart();
		waitFor(() -> reads.get() > before);
		// Stops the sampling thread before the screen resumes and the test ends.
		sampler.SetRun(false);
		controller.resume();
	}
}
