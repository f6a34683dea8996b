package com.belronia.module.ping;

import java.nio.ByteBuffer;

/**
 * Builds an ICMP (or ICMPv6) echo request: type, code 0, checksum, identifier, sequence number,
 * payload. Bytes 6-7 hold the sequence number, big-endian.
 */
public class PingEchoPacketBuilder {
	private static final int HEADER_SIZE = 8;
	private final byte type;
	private final byte[] payload;
	private short sequenceNumber;

	public PingEchoPacketBuilder(byte type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public PingEchoPacketBuilder setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		return this;
	}

	public ByteBuffer build() {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + payload.length);
		buffer.put(type).put((byte) 0).putShort((short) 0).putShort((short) 0).putShort(sequenceNumber).put(payload);
		buffer.putShort(2, checksum(buffer.array()));
		buffer.rewind();
		return buffer;
	}

	/** The Internet checksum (RFC 1071): the one's complement of the one's complement sum of 16-bit words. */
	private static short checksum(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i += 2) {
			int word = (data[i] & 0xFF) << 8;
			if (i + 1 < data.length) word |= data[i + 1] & 0xFF;
			sum += word;
		}
		while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
		return (short) ~sum;
	}

	/** The NIA UDP echo datagram: id, sec, usec, echo, each a big-endian int. */
	public static class NdmUdpDatagram {
		public int id;
		public int sec;
		public int usec;
		public int echo;

		public byte[] toByte() {
			return ByteBuffer.allocate(16).putInt(id).putInt(sec).putInt(usec).putInt(echo).array();
		}
	}
}
