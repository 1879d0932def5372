/*
 * Records the microphone on one thread per start() and writes the encoded MP3 stream to mFilePath
 * as it goes. mRecording identifies the running thread: start() sets it, stop() clears it, and
 * record() keeps reading only while mRecording is its own thread. It then flushes the encoder,
 * stops the recorder and reports status through the Handler. Every exit from record(), errors
 * included, releases the encoder, the AudioRecord and the file in the finally block.
 */
package com.dalvoto.mp3.cutter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone (mono, 16-bit PCM) on its own thread and encodes it into a 128 kbps MP3
 * at the given path with the LAME port jump3r. Its status goes to the handler as the numbers
 * below.
 */
public class RecMicToMp3 {
	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;

	private String mFilePath;
	private final int mSampleRate;
	/** The thread that records now; null while none does. */
	private volatile Thread mRecording;
	private Handler mHandler;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	/** The file that the next start() records into. */
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	/** Starts recording on a new thread; does nothing while recording. */
	public synchronized void start() {
		if (mRecording != null) {
			return;
		}
		// mFilePath is read only when the new thread runs, so setFilePath must come before start()
		// to name this recording's file.
		mRecording = new Thread(new Runnable() {
			public void run() {
				record();
				ended();
			}
		});
		mRecording.start();
	}

	/** Ends the recording; its thread then flushes the encoder and closes the file. */
	public synchronized void stop() {
		// Nothing is joined: the thread notices at its next loop check, after its current read
		// returns, so MSG_REC_STOPPED reaches the Handler later.
		mRecording = null;
	}

	/** A thread that ended by itself no longer records; a newer recording is left running. */
	private synchronized void ended() {
		if (mRecording == Thread.currentThread()) {
			mRecording = null;
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A negative size is a platform error code; nothing has been opened yet, so returning
		// needs no cleanup.
		if (minBufferSize < 0) {
			send(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(mFilePath);
		} catch (IOException e) {
			send(MSG_ERROR_CREATE_FILE);
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		// minBufferSize is a byte count, so this many shorts hold twice the minimum, matching the
		// AudioRecord buffer of minBufferSize * 2 bytes.
		short[] pcm = new short[minBufferSize];
		int[] samples = new int[minBufferSize];
		// The buffer allows 1.25 bytes per sample plus 7200, so 1280 samples give 8800 bytes; the
		// same array also takes the final flush.
		byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
		Lame lame = new Lame();
		LameGlobalFlags flags = initEncoder(lame);
		try {
			audioRecord.startRecording();
			send(MSG_REC_STARTED);
			while (mRecording == Thread.currentThread()) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read < 0) {
					send(MSG_ERROR_AUDIO_RECORD);
					break;
				}
				for (int i = 0; i < read; i++) {
					// The encoder takes 32-bit samples, so each 16-bit value moves to the top
					// half: 16384 becomes 1073741824, still half of full scale. The same array is
					// passed for both channel arguments.
					samples[i] = pcm[i] << 16;
				}
				int encoded = lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length);
				if (encoded < 0) {
					send(MSG_ERROR_AUDIO_ENCODE);
					break;
				}
				if (!write(output, mp3, encoded)) {
					break;
				}
			}
			// Errors only break the loop, so the flush, the stop and MSG_REC_STOPPED still follow
			// an error message.
			int flushed = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
			if (flushed < 0) {
				send(MSG_ERROR_AUDIO_ENCODE);
			} else {
				write(output, mp3, flushed);
			}
			audioRecord.stop();
			send(MSG_REC_STOPPED);
		} catch (IllegalStateException e) {
			send(MSG_ERROR_REC_START);
		} finally {
			lame.lame_close(flags);
			audioRecord.release();
			try {
				output.close();
			} catch (IOException e) {
				send(MSG_ERROR_CLOSE_FILE);
			}
		}
	}

	private boolean write(FileOutputStream output, byte[] mp3, int length) {
		try {
			output.write(mp3, 0, length);
			return true;
		} catch (IOException e) {
			send(MSG_ERROR_WRITE_FILE);
			return false;
		}
	}

	/** Joins the encoder's modules and sets it up for mono 128 kbps CBR at the sample rate. */
	private LameGlobalFlags initEncoder(Lame lame) {
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		// Each module is given the others it calls before lame_init. Every recording builds its
		// own set, so two recording threads never share encoder state.
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);
		LameGlobalFlags flags = lame.lame_init();
		flags.num_channels = 1;
		flags.in_samplerate = mSampleRate;
		flags.out_samplerate = mSampleRate;
		flags.mode = MPEGMode.MONO;
		flags.VBR = VbrMode.vbr_off;
		flags.brate = 128;
		flags.quality = 5;
		id3.id3tag_init(flags);
		// After id3tag_init, automatic tag writing is turned off so that only MPEG frames are
		// written, and replay gain analysis is skipped. lame_init_params comes last, after every
		// field is set.
		flags.write_id3tag_automatic = false;
		flags.findReplayGain = false;
		lame.lame_init_params(flags);
		return flags;
	}

	private void send(int what) {
		// Without a Handler the status is dropped. sendEmptyMessage queues it for the Handler's
		// own thread.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
