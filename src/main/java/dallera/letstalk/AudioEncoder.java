/*
 * Encodes raw PCM chunks with a MediaCodec encoder and sends each compressed frame through a
 * NetworkSink. Each frame is prefixed by a header that the RSWPayloader writes. Every packet is
 * assembled in one reused array of MTU_SIZE bytes, with the header first and the frame after it.
 * The calls must come in the order constructor, start, repeated encodeAndSend, then stop.
 */
package dallera.letstalk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {
	/**
	 * This is the size of the reused packet array, which must hold the header plus one encoded
	 * frame.
	 */
	private static final int MTU_SIZE = 1000;
	/**
	 * Output buffers of this size or smaller count as codec-specific data and are never sent.
	 */
	private static final int CSD0_HEADER_SIZE = 2;
	private MediaCodec m_mediaCodec = null;
	private byte[] m_encodedBytes = null;
	private MediaCodec.BufferInfo m_bufferInfo = null;
	private int m_encodedSize;

	public AudioEncoder(String codecType, int codecProfile, int bitRate,
						int channelCount, int sampleRate, int bufferSize) {
		m_bufferInfo = new MediaCodec.BufferInfo();
		m_encodedBytes = new byte[MTU_SIZE];

		MediaFormat mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME, codecType);
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, codecProfile);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		// The maximum input size is set to the caller's bufferSize, so each raw chunk passed to
		// encodeAndSend fits in one input buffer.
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

		try {
			m_mediaCodec = MediaCodec.createEncoderByType(codecType);
			m_mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		catch (IOException e) {
			// On failure the error is only logged and m_mediaCodec stays null, so start and stop
			// do nothing.
			Log.e("DALLERA", e.getMessage());
		}
	}

	public void start() {
		if (m_mediaCodec != null) {
			m_mediaCodec.start();
		}
	}

	public void encodeAndSend(byte[] rawBytes, RSWPayloader rswPayloader, NetworkSink networkSink) {
		// The header length is also the offset at which frame bytes are copied into
		// m_encodedBytes.
		int frameOffset = rswPayloader.headerSize();
		ByteBuffer[] inputBuffers = m_mediaCodec.getInputBuffers();
		ByteBuffer[] outputBuffers = m_mediaCodec.getOutputBuffers();
		
		// This waits for a free input buffer. Resetting the position to 0 and the limit to the
		// chunk length makes the put start at the front of a reused buffer.
		int inputBufferIndex = m_mediaCodec.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			inputBuffers[inputBufferIndex].position(0);
			inputBuffers[inputBufferIndex].limit(rawBytes.length);
			inputBuffers[inputBufferIndex].put(rawBytes, 0, rawBytes.length);
			m_mediaCodec.queueInputBuffer(inputBufferIndex, 0, rawBytes.length, 0, 0);
		}

		// This polls without waiting and drains every output buffer that is ready now.
		int outputBufferIndex = m_mediaCodec.dequeueOutputBuffer(m_bufferInfo, 0);
		while (outputBufferIndex >= 0) {
			// The packet length is the frame size plus the header size; for example, a 12-byte
			// header and a 200-byte frame give 212.
			m_encodedSize = m_bufferInfo.size + frameOffset;
			// Skip the codec-specific data, send only real frames.
			if (m_bufferInfo.size > CSD0_HEADER_SIZE) {
				outputBuffers[outputBufferIndex].position(m_bufferInfo.offset);
				outputBuffers[outputBufferIndex].limit(m_bufferInfo.offset + m_bufferInfo.size);
				outputBuffers[outputBufferIndex].get(m_encodedBytes, frameOffset, m_bufferInfo.size);
				// The header is written into the first frameOffset bytes only after the frame has
				// been copied, using the full packet length.
				rswPayloader.setHeader(m_encodedBytes, m_encodedSize);
				networkSink.send(m_encodedBytes, m_encodedSize);
			}

			// Every output buffer goes back to the codec here, whether it was sent or skipped.
			m_mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			outputBufferIndex = m_mediaCodec.dequeueOutputBuffer(m_bufferInfo, 0);
		}
	}

	public void stop() {
		if (m_mediaCodec != null) {
			m_mediaCodec.stop();
			m_mediaCodec.release();
			m_mediaCodec = null;
		}

		m_bufferInfo = null;
		m_encodedBytes = null;
	}
}
