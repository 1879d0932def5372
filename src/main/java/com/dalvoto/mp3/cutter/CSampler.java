/*
 * Reads the microphone at 8000 Hz, mono, 16-bit, on a background thread and passes every read to
 * RecoderActivity.setBuffer as a new array. Init must open the AudioRecord, and StartRecording
 * must start it. StartSampling starts nothing while ar is null or an earlier thread still runs.
 * The volatile flags let other threads stop or pause the loop.
 */
package com.dalvoto.mp3.cutter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Samples the microphone for the live waveform: while it runs and does not sleep, its thread reads
 * the microphone and hands each buffer to RecoderActivity.setBuffer. Sampling runs from Restart()
 * until SetRun(false).
 */
public class CSampler {
	private static final int SAMPPERSEC = 8000;

	private final RecoderActivity m_ma;
	private AudioRecord ar;
	private short[] buffer;
	private volatile boolean m_bRun = false;
	private volatile boolean m_bSleeping = false;
	private volatile boolean m_bDead2 = true;

	public CSampler(RecoderActivity ma) {
		m_ma = ma;
	}

	/** Opens the microphone; throws where it can't. */
	public void Init() throws Exception {
		int size = AudioRecord.getMinBufferSize(SAMPPERSEC, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (size <= 0) {
			throw new Exception("No minimum buffer size: " + size);
		}
		ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPPERSEC, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new Exception("The microphone can't be opened");
		}
		// getMinBufferSize counts bytes and each sample takes two, so 640 bytes give 320 samples,
		// which is 40 ms at 8000 Hz.
		buffer = new short[size / 2];
	}

	public void StartRecording() {
		if (ar != null) {
			ar.startRecording();
		}
	}

	/** Starts the sampling thread while sampling is on and none runs. */
	public synchronized void StartSampling() {
		if (!m_bRun || !m_bDead2 || ar == null) {
			return;
		}
		// The flag is cleared inside the synchronized method, so a second call made before the
		// thread starts sees it and returns.
		m_bDead2 = false;
		new Thread(new Runnable() {
			public void run() {
				sample();
			}
		}).start();
	}

	public void Restart() {
		m_bRun = true;
		StartSampling();
	}

	public void SetRun(boolean run) {
		m_bRun = run;
	}

	public void SetSleeping(boolean sleeping) {
		m_bSleeping = sleeping;
	}

	/** True when no sampling thread runs. */
	public boolean GetDead2() {
		return m_bDead2;
	}

	private void sample() {
		while (m_bRun) {
			if (m_bSleeping) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			int read = ar.read(buffer, 0, buffer.length);
			if (read > 0) {
				// The copy is needed because buffer is refilled by the next read. A read of zero
				// or an error code hands nothing on.
				m_ma.setBuffer(Arrays.copyOf(buffer, read));
			}
		}
		m_bDead2 = true;
	}
}
