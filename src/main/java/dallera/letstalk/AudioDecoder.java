/*
 * Decodes compressed audio chunks with an Android MediaCodec decoder and passes the resulting PCM
 * straight to an AudioPlayer. The decoder is built from the given mime type, AAC profile, bit
 * rate, channel count and sample rate. The expected call order is constructor, start, repeated
 * decodeAndPlay, then stop.
 */
package dallera.letstalk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {
	private static final int MAX_SIZE = 4096;
	private ByteBuffer[] m_inputBuffers = null;
	private ByteBuffer[] m_outputBuffers = null;
	private MediaCodec.BufferInfo m_bufferInfo = null;
	private MediaCodec m_mediaCodec = null;
	private byte[] m_decodedBytes = null;

	public AudioDecoder(String codecType, int codecProfile, int bitRate,
						int channelCount, int sampleRate) {
		m_bufferInfo = new MediaCodec.BufferInfo();
		m_decodedBytes = new byte[MAX_SIZE];

		MediaFormat mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME, codecType);
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, codecProfile);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		// The codec-specific data is supplied as a fixed two-byte value, so the decoder reads it
		// as setup and not as an audio frame.
		mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12,0x10}));

		try {
			m_mediaCodec = MediaCodec.createDecoderByType(codecType);
			m_mediaCodec.configure(mediaFormat, null, null, 0);
		}
		catch (IOException e) {
			Log.e("DALLERA", e.getMessage());
		}
	}

	public void start() {
		if (m_mediaCodec != null) {
			m_mediaCodec.start();
		}
	}

	public void decodeAndPlay(byte[] encodedBytes, AudioPlayer audioPlayer) {
		// The buffer arrays are fetched again on every call, so they match the codec's current
		// buffers.
		m_inputBuffers = m_mediaCodec.getInputBuffers();
		m_outputBuffers = m_mediaCodec.getOutputBuffers();

		// A timeout of -1 waits until an input buffer is free; the whole encoded array is then
		// queued with time and flags of zero.
		int inputBufferIndex = m_mediaCodec.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			m_inputBuffers[inputBufferIndex].put(encodedBytes);
			m_mediaCodec.queueInputBuffer(inputBufferIndex, 0, encodedBytes.length, 0, 0);
		}

		// A timeout of 0 polls without waiting. The loop drains every output buffer ready now and
		// stops on any negative result, so output that becomes ready later is handled by the next
		// call.
		int outputBufferIndex = m_mediaCodec.dequeueOutputBuffer(m_bufferInfo, 0);
		while (outputBufferIndex >= 0)
		{
			// Position and limit restrict the copy to the valid bytes reported in m_bufferInfo;
			// for example, offset 0 and size 2048 copy bytes 0 to 2047 into m_decodedBytes.
			m_outputBuffers[outputBufferIndex].position(m_bufferInfo.offset);
			m_outputBuffers[outputBufferIndex].limit(m_bufferInfo.offset + m_bufferInfo.size);
			m_outputBuffers[outputBufferIndex].get(m_decodedBytes, 0, m_bufferInfo.size);
			// The buffer can go back to the codec before playback because the decoded bytes have
			// already been copied out.
			m_mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

			audioPlayer.write(m_decodedBytes, m_bufferInfo.size);
			outputBufferIndex = m_mediaCodec.dequeueOutputBuffer(m_bufferInfo, 0);
		}
	}

	public void stop() {
		if (m_mediaCodec != null) {
			m_mediaCodec.stop();
			m_mediaCodec.release();
			m_mediaCodec = null;
		}

		// After stop the object cannot be used again, because both working fields are null.
		m_bufferInfo = null;
		m_decodedBytes = null;
	}
}
