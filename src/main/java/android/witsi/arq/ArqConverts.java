/*
 * Static helpers shared by frame building, parsing and logging: unsigned byte reads, packed BCD
 * both ways, ASCII and hex text, and a sleep. They hold no state.
 */
package android.witsi.arq;

import java.nio.charset.StandardCharsets;

/**
 * Static conversions for the frame code: unsigned bytes, packed BCD, ASCII and hex text, and the
 * pauses of the send and receive loops.
 */
public class ArqConverts {

	public static int Uint8(byte val)
	{
		// Masking drops sign extension, so byte 0xff gives 255, not -1.
		return val & 0xff;
	}

	/**
	 * Writes val as packed BCD into len bytes, two digits a byte, most significant first: 123 in 2
	 * bytes is 0x01 0x23.
	 */
	public static void dec2Bcd(int val, byte[] bcd, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			bcd[i] = (byte) (((val / 10 % 10) << 4) | (val % 10));
			// Digits beyond len * 2 are dropped: 12345 into 2 bytes gives 0x23 0x45.
			val /= 100;
		}
	}

	public static long bcd2Dec(byte[] bcd, int len)
	{
		return bcd2Dec(bcd, 0, len);
	}

	public static long bcd2Dec(byte[] buf, int offset, int len)
	{
		long val = 0;
		for (int i = offset; i < offset + len; i++)
		{
			// Each byte adds two decimal digits: 0x00 0x12 gives 0 * 100 + 12 = 12. A long holds
			// up to 9 bytes, which is 18 digits.
			val = val * 100 + ((buf[i] >> 4) & 0x0f) * 10 + (buf[i] & 0x0f);
		}
		return val;
	}

	public static String asciiBytesToString(byte[] buf)
	{
		return new String(buf, StandardCharsets.US_ASCII);
	}

	public static String bytesToHexString(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++)
		{
			// A negative byte prints as its unsigned value, so 0xff becomes "ff", always two
			// characters.
			sb.append(String.format("%02x", buf[i]));
		}
		return sb.toString();
	}

	/**
	 * An interrupt ends the sleep early and is kept for the caller's thread to see.
	 */
	public static void ProgramSleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
