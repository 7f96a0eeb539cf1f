/*
 * Plays 16-bit PCM through a streaming AudioTrack on the voice-call stream, with the minimum
 * buffer size for the given channel layout and sample rate. Call start before writing; after stop,
 * every call does nothing.
 */
package dallera.letstalk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private final static int MODE = AudioTrack.MODE_STREAM;
	private final static int STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
	private AudioTrack audioTrack = null;

	public AudioPlayer(int channelType, int sampleRate) {
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelType, AUDIO_FORMAT);

		audioTrack = new AudioTrack(STREAM_TYPE, sampleRate, channelType,
									AUDIO_FORMAT, minBufferSize, MODE);
	}

	public void start() {
		if (audioTrack != null) {
			audioTrack.play();
		}
	}

	public void write(byte[] outbuf, int length) {
		if (audioTrack != null) {
			// Only the first length bytes of outbuf are played, because the caller reuses a larger
			// array.
			audioTrack.write(outbuf, 0, length);
		}
	}

	public void stop() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			// Clearing the reference makes any later start, write or stop skip the released track.
			audioTrack = null;
		}
	}
}
