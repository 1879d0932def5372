/*
 * Stand-in for the native video-to-MP3 converter library, which can't be had here: a small working
 * replacement with only the members ConverterActivty calls. The conversion is handed on to JAVE's
 * ffmpeg (ws.schild jave-core).
 */
package tmn.mp3converter;

import java.io.File;

import ws.schild.jave.Encoder;
import ws.schild.jave.EncoderException;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;
import ws.schild.jave.info.MultimediaInfo;
import ws.schild.jave.progress.EncoderProgressListener;

public class ConverterBackendNative {

	/** Told how far a conversion has come, as a fraction from 0 to 1. */
	public interface progresshandler {
		void updateprogress(float prog);
	}

	private progresshandler handler;
	private volatile int abort;
	private volatile Encoder encoder;

	public void setProgressHandler(progresshandler handler) {
		this.handler = handler;
	}

	/** 1 stops a running conversion, 0 clears that. */
	public void setAbort(int abort) {
		this.abort = abort;
		Encoder running = encoder;
		if (abort == 1 && running != null) {
			running.abortEncoding();
		}
	}

	/**
	 * Writes the sound of the video to audio as an MP3 of bitRate kbps. Throws when it fails or is
	 * aborted.
	 */
	public void convert(String video, String audio, int bitRate) throws EncoderException {
		AudioAttributes sound = new AudioAttributes().setCodec("libmp3lame").setBitRate(bitRate * 1000);
		EncodingAttributes attributes = new EncodingAttributes().setOutputFormat("mp3").setAudioAttributes(sound);
		final Encoder running = new Encoder();
		encoder = running;
		try {
			running.encode(new MultimediaObject(new File(video)), new File(audio), attributes,
					new EncoderProgressListener() {
						public void sourceInfo(MultimediaInfo info) {
						}

						public void progress(int permil) {
							// An abort asked for before ffmpeg ran is carried out here.
							if (abort == 1) {
								running.abortEncoding();
							} else if (handler != null) {
								handler.updateprogress(permil / 1000f);
							}
						}

						public void message(String message) {
						}
					});
		} finally {
			encoder = null;
		}
	}
}
