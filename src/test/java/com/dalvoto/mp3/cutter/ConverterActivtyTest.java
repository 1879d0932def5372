/*
 * Robolectric tests of ConverterActivty, opened with a video path in the "fileName" extra. They
 * cover converting a generated WAV into a same-named MP3 beside it, aborting or leaving mid-way,
 * the notice for an existing MP3, and the intents behind Play and Edit. waitFor and hasMp3Frame
 * are shared with the other test classes. waitFor advances the main looper and real time together
 * because the conversion runs off the main thread while its progress reaches the views through the
 * looper.
 */
package com.dalvoto.mp3.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivtyTest {

	@Test
	public void startConvertsTheVideoToAnMp3BesideIt() throws Exception {
		File video = wav("song.wav", 2);
		ConverterActivty screen = open(video.getPath()).get();
		screen.findViewById(R.id.start_convert).performClick();
		TextView progress = screen.findViewById(R.id.pbTv);
		waitFor(() -> progress.getText().toString().equals("Progress: Completed"));
		assertTrue(((ProgressBar) screen.findViewById(R.id.progconv)).getProgress() > 0);
		byte[] mp3 = Files.readAllBytes(new File(video.getParent(), "song.mp3").toPath());
		assertTrue(hasMp3Frame(mp3));
	}

	@Test
	public void abortAndLeavingTheScreenStopTheConversion() throws Exception {
		// Ten minutes of input keeps the conversion running long enough to abort it part-way.
		File video = wav("long.wav", 600);
		File mp3 = new File(video.getParent(), "long.mp3");
		ConverterActivty screen = open(video.getPath()).get();
		screen.findViewById(R.id.start_convert).performClick();
		// Waiting for the output file makes sure the conversion has begun before Abort is pressed.
		waitForFile(mp3);
		screen.findViewById(R.id.stop_convert).performClick();
		assertEquals("Progress: aborted", ((TextView) screen.findViewById(R.id.pbTv)).getText().toString());
		assertStopped(mp3);
		Intent reopened = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConverterActivty.class.getName(), reopened.getComponent().getClassName());
		assertEquals(video.getPath(), reopened.getStringExtra("fileName"));
		assertTrue(screen.isFinishing());

		// The old output is removed so the next waitForFile waits for the new conversion's file
		// instead of returning at once.
		mp3.delete();
		ActivityController<ConverterActivty> again = Robolectric.buildActivity(ConverterActivty.class, reopened).setup();
		again.get().findViewById(R.id.start_convert).performClick();
		waitForFile(mp3);
		again.pause().stop();
		assertStopped(mp3);
	}

	private static void waitForFile(File file) throws InterruptedException {
		// The wait gives up after 3000 checks of 10 ms, about 30 seconds, without failing; the
		// assertions that follow judge the file.
		for (int i = 0; i < 3000 && !file.exists(); i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * Once ffmpeg has closed it, the file no longer grows, and stays below the 9.6 MB that ten
	 * minutes at 128 kbps make.
	 */
	private static void assertStopped(File mp3) throws InterruptedException {
		Thread.sleep(500);
		long size = mp3.length();
		Thread.sleep(1000);
		assertEquals(size, mp3.length());
		// 9,600,000 bytes is 600 s × 128,000 bit/s ÷ 8; the check demands less than half of that,
		// 4.8 MB.
		assertTrue(size < 9_600_000 / 2);
	}

	@Test
	public void openingAConvertedVideoShowsTheNotice() throws Exception {
		File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "done.mp3");
		// Only the MP3 has to exist: done.mp4 is never created, and the screen checks the file its
		// path maps to.
		assertTrue(mp3.createNewFile());
		open(mp3.getParent() + "/done.mp4");
		assertEquals("Selected video is already converted.Press \"Play\" to play the song",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playOpensTheMp3InAnAudioPlayerOnceConverted() throws Exception {
		File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp3");
		ConverterActivty screen = open(mp3.getParent() + "/clip.mp4").get();
		screen.findViewById(R.id.play).performClick();
		assertEquals("Not converted yet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Creating the file after the first click shows that Play checks for it at click time.
		assertTrue(mp3.createNewFile());
		screen.findViewById(R.id.play).performClick();
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(Uri.fromFile(mp3), player.getData());
		assertEquals("audio/*", player.getType());
	}

	@Test
	public void editHandsTheMp3ToTheRingtoneEditorAndCloses() {
		ConverterActivty screen = open("/sdcard/clip.mp4").get();
		screen.findViewById(R.id.edit).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		assertEquals("/sdcard/clip.mp3", editor.getDataString());
		assertEquals("com.dalvoto.mp3cutter.recorder.ringtoneMaker", editor.getComponent().getPackageName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void audioFileReplacesTheLastExtension() {
		// The dot in the directory name my.videos is left alone.
		assertEquals("/sdcard/my.videos/clip.mp3", ConverterActivty.getAudioFile("/sdcard/my.videos/clip.mp4"));
	}

	/** True where an MPEG audio frame header starts: eleven set sync bits, layer III. */
	static boolean hasMp3Frame(byte[] data) {
		for (int i = 0; i + 1 < data.length; i++) {
			// The mask 0xE6 keeps the three remaining sync bits and the two layer bits, and 0xE2
			// asks for all sync bits set and layer bits 01; a usual second byte 0xFB gives 0xFB &
			// 0xE6 = 0xE2.
			if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE6) == 0xE2) {
				return true;
			}
		}
		return false;
	}

	private static ActivityController<ConverterActivty> open(String video) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConverterActivty.class);
		return Robolectric.buildActivity(ConverterActivty.class, intent.putExtra("fileName", video)).setup();
	}

	/** Runs the main looper, in steps of 100 ms of its clock, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			// Idling moves the looper's clock so posted and delayed messages run, and the real
			// sleep gives background threads time; 600 rounds allow about a minute of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Writes a 16-bit mono 22050 Hz WAV of a tone. */
	private static File wav(String name, int seconds) throws IOException {
		int rate = 22050, samples = rate * seconds;
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		// The 44-byte header holds the RIFF size (36 plus the data), a 16-byte fmt chunk of format
		// 1 (PCM), one channel, the rate, 2 * rate bytes per second, 2-byte blocks and 16 bits,
		// then the data size. Two seconds give 44100 samples, 88200 data bytes and an 88244-byte
		// file.
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
		for (int i = 0; i < samples; i++) {
			// An amplitude of 8000 stays well inside 16 bits; 0.06 radians per sample at 22050 Hz
			// makes a tone of about 211 Hz.
			wav.putShort((short) (8000 * Math.sin(i * 0.06)));
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), wav.array());
		return file;
	}
}
