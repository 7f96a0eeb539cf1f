/*
 * Adds and strips the fixed little-endian header on each audio datagram. One instance keeps a
 * header template, set to version 1 and the AAC codec, and a sequence counter that setHeader
 * increments before each write. removeHeader drops the same number of bytes from the front of a
 * received packet.
 */
package dallera.letstalk;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class RSWPayloader {
	static final int hdClient_Version = 1;
	private RSWHeader _rswHeader = new RSWHeader();
	/**
	 * Counts the headers written, so the first setHeader stamps 1.
	 */
	private int m_seqNum;

	/**
	 * Field order fixes the byte layout, and multi-byte fields are little-endian.
	 */
	class RSWHeader extends Struct {
		public final Unsigned8 hd_version = new Unsigned8();
		public final Unsigned8 codec_format = new Unsigned8();
		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 server_id = new Unsigned16();
		public final Unsigned32 seq_num = new Unsigned32();
		public final Unsigned32 data_len = new Unsigned32();
		public final Unsigned16 frag_seq = new Unsigned16();
		public final Unsigned16 frag_len = new Unsigned16();
		public final Unsigned32 frag_offset = new Unsigned32();

		public ByteOrder byteOrder() {
			return ByteOrder.LITTLE_ENDIAN;
		}
	}

	public RSWPayloader() {
		_rswHeader.hd_version.set((short) hdClient_Version);
		_rswHeader.codec_format.set(CodecFormat.AAC.value());
		_rswHeader.user_id.set(0);
		_rswHeader.server_id.set(0);
		_rswHeader.frag_seq.set(0);
		_rswHeader.frag_len.set(0);
		_rswHeader.frag_offset.set(0);

		m_seqNum = 0;
	}

	public int headerSize() {
		return this._rswHeader.size();
	}

	/**
	 * outData must already hold the payload after the first headerSize() bytes, and the header is
	 * copied over those first bytes. data_len excludes the header: with a header of h bytes and an
	 * outDataLen of 100, it is 100 - h.
	 */
	public void setHeader(byte[] outData, int outDataLen) {
		m_seqNum++;
		this._rswHeader.seq_num.set(m_seqNum);
		this._rswHeader.data_len.set((outDataLen - this._rswHeader.size()));
		// Reads through a duplicate so the struct's own buffer position is left untouched.
		ByteBuffer bytes = _rswHeader.getByteBuffer().duplicate();
		bytes.position(_rswHeader.getByteBufferPosition());
		bytes.get(outData, 0, this._rswHeader.size());
	}

	/**
	 * No header field is checked. A datagram shorter than the header gives a negative array length
	 * and throws.
	 */
	public byte[] removeHeader(DatagramPacket dp) {
		byte[] encodedData;
		int rswHeaderOffset = this._rswHeader.size();

		encodedData = new byte[dp.getLength() - rswHeaderOffset];
		System.arraycopy(dp.getData(), dp.getOffset() + rswHeaderOffset,
				encodedData, 0, encodedData.length);
		return encodedData;
	}
}
