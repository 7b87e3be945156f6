/*
 * Builds little-endian binary event packets for the TV. Each packet holds a 4-byte CRC32, the
 * 4-byte session of BasePie.connectedDeviceUnit, a 2-byte type, a 4-byte payload length and one or
 * two 4-byte values. Each getPacket fills the buffer with the checksum slot zeroed, computes CRC32
 * over the whole array, and then writes the result into that slot.
 */
package com.lge.tv.nfcapps.networks;

import com.lge.tv.nfcapps.Base.BasePie;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class TVEventQueryParam {
	public final static int IDX_HANDLE_TOUCH_MOVE = 2;
	public final static int IDX_HANDLE_GAME_PAD_INPUT = 256;
	
	/**
	 * 10 = CRC 4 + session 4 + type 2.
	 */
	private final static int _HEADER_TOTAL_SIZE = 10;
	private final static int _HEADER_CRC32_SIZE = 4;
	private final static int _HEADER_SESSION_SIZE = 4;
	private final static int _HEADER_TYPE_SIZE = 2;
	private final static int _DATA_LENGTH_SIZE = 4;
	private static ByteOrder _byteOrder = ByteOrder.LITTLE_ENDIAN;
	
	public byte[] getPacket(int type, int value) {
		// payload + header + data length field
		int dataLength = _DATA_LENGTH_SIZE + _HEADER_TOTAL_SIZE + _DATA_LENGTH_SIZE;
		ByteBuffer data = ByteBuffer.allocate(dataLength);
		data.order(_byteOrder);
		data.putInt(0);
		// With no connected device the session is 0, so later fields keep their place.
		data.putInt(BasePie.connectedDeviceUnit != null ? BasePie.connectedDeviceUnit.session : 0);
		// Only the low 16 bits are kept: 256 stays 256, while 70000 would become 4464.
		data.putShort((short)type);
		data.putInt(_DATA_LENGTH_SIZE);
		data.putInt(value);
		// The checksum covers all 18 bytes while the first four are still zero, then overwrites
		// them at offset 0 without moving the buffer position.
		data.putInt(0, makeCRC32(data.array()));
		return data.array();
	}
	
	public byte[] getPacket(int type, int value0, int value1) {
		// payload + header + data length field
		int dataLength = (_DATA_LENGTH_SIZE * 2) + _HEADER_TOTAL_SIZE + _DATA_LENGTH_SIZE;
		ByteBuffer data = ByteBuffer.allocate(dataLength);
		data.order(_byteOrder);
		data.putInt(0);
		data.putInt(BasePie.connectedDeviceUnit != null ? BasePie.connectedDeviceUnit.session : 0);
		data.putShort((short)type);
		// The length field counts only the payload bytes, 8 here, not the header.
		data.putInt(_DATA_LENGTH_SIZE * 2);
		data.putInt(value0);
		data.putInt(value1);
		
		data.putInt(0, makeCRC32(data.array()));
		
		return data.array();
	}
	
	private int makeCRC32(byte[] dataBuffer) {
		Checksum checksum = new CRC32();
		checksum.update(dataBuffer, 0, dataBuffer.length);
		// The CRC is a 32-bit value held in a long; the cast keeps its bits, so values above
		// Integer.MAX_VALUE come out negative.
		return (int) checksum.getValue();
	}
	
	
}
