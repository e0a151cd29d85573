/*
 * Computes the frame checksum bit by bit, without a table.
 */
package android.witsi.arq;

/**
 * CRC-16/CCITT as XMODEM computes it: polynomial 0x1021, most significant bit first, no
 * reflection, no final XOR. From 0, the ASCII bytes "123456789" give 0x31C3.
 */
public class CRC16 {

	public static short crc16(short crc, byte[] buf, int offset, int len)
	{
		int val = crc & 0xffff;
		for (int i = offset; i < offset + len; i++)
		{
			val ^= (buf[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
			{
				// val is not masked here: its higher bits only move up, never down, and the short
				// cast drops them.
				val = ((val & 0x8000) != 0) ? (val << 1) ^ 0x1021 : val << 1;
			}
		}
		return (short) val;
	}
}
