package dallera.letstalk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Captures 16-bit PCM, preferring the voice-communication source. Echo cancelling, gain control
 * and noise suppression are enabled wherever the device offers them.
 */
public class AudioGrabber {
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private AudioRecord m_audioRecord = null;
	private AcousticEchoCanceler m_aec = null;                 // AEC object.
	private AutomaticGainControl m_agc = null;                 // AGC object.
	private NoiseSuppressor m_ns = null;                       // NS object.
	private byte[] m_outbuf = null;
	private boolean m_isOptimized;

	public AudioGrabber(int channelType, int sampleRate) {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelType, AUDIO_FORMAT);
		// The read buffer is exactly the minimum size. Callers learn it through getBufferSize.
		m_outbuf = new byte[minBufferSize];

		// Create a new AudioRecord audio-source.
		try {
			// If this constructor throws or the recorder does not initialise, the recorder falls
			// back to MIC and m_isOptimized stays false.
			m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelType,
											AUDIO_FORMAT, minBufferSize);
			if (m_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				m_audioRecord.release();
				throw new IllegalStateException("VOICE_COMMUNICATION did not initialise");
			}
			m_isOptimized = true;
		}
		catch (Exception e) {
			m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelType,
					AUDIO_FORMAT, minBufferSize);
		}

		// Activate device's voice enhancement.
		enableAudioEffects(m_audioRecord.getAudioSessionId());
	}

	public int getBufferSize() {
		return m_outbuf.length;
	}

	public boolean start() {
		boolean success = false;
		// Returns false when the recorder did not initialise; callers must not read then.
		if (m_audioRecord != null && m_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			m_audioRecord.startRecording();
			success = true;
		}

		return success;
	}

	public byte[] read() {
		if (m_audioRecord != null) {
			// The same array is returned on every call and overwritten by the next read. Callers
			// must use or copy it first. A short read or an error code gives null.
			if (m_audioRecord.read(m_outbuf, 0, m_outbuf.length) != m_outbuf.length) {
				return null;
			}
		}

		return m_outbuf;
	}

	public void stop() {
		if (m_audioRecord != null) {
			m_audioRecord.stop();
			m_audioRecord.release();
			m_audioRecord = null;
		}
		// The effects hold native resources of their own.
		if (m_aec != null) m_aec.release();
		if (m_agc != null) m_agc.release();
		if (m_ns != null) m_ns.release();
	}

	public boolean isOptimized() {
		return m_isOptimized;
	}

	public static boolean isAECAvailable() {
		return AcousticEchoCanceler.isAvailable();
	}

	public static boolean isAGCAvailable() {
		return AutomaticGainControl.isAvailable();
	}

	public static boolean isNSAvailable() {
		return NoiseSuppressor.isAvailable();
	}

	/**
	 * These report whether an effect is actually active, and false where the device lacks it.
	 */
	public boolean isAECON() {
		return m_aec != null && m_aec.getEnabled();
	}

	public boolean isAGCON() {
		return m_agc != null && m_agc.getEnabled();
	}

	public boolean isNSON() {
		return m_ns != null && m_ns.getEnabled();
	}

	/**
	 * Effects bind to the recorder's session ID, and each one is checked for availability
	 * separately.
	 */
	private void enableAudioEffects(int sessionID) {
		if (isAECAvailable()) {
			m_aec = AcousticEchoCanceler.create(sessionID);
			if (m_aec != null && !m_aec.getEnabled()) {
				m_aec.setEnabled(true);
			}
		}

		if (isAGCAvailable()) {
			m_agc = AutomaticGainControl.create(sessionID);
			if (m_agc != null && !m_agc.getEnabled()) {
				m_agc.setEnabled(true);
			}
		}

		if (isNSAvailable()) {
			m_ns = NoiseSuppressor.create(sessionID);
			if (m_ns != null && !m_ns.getEnabled()) {
				m_ns.setEnabled(true);
			}
		}
	}
}
