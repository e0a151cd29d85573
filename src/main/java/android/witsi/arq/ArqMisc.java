/*
 * Wraps the device's miscellaneous commands as blocking request/reply calls made through the
 * inherited sendRecvMessage: buzzer, LEDs, clock, random bytes, non-volatile SRAM, system
 * parameters, command mode, version query and echo. Each public method creates its own
 * ArqSimpleTransceiver and sets a reply timeout. It then appends its parameters in frame order,
 * sends them under command type 0x0B (echo uses type 0x00), and reads the response code and any
 * data bytes back from that same transceiver. The class keeps no fields of its own, so no state
 * passes from one call to the next. Results are ints: 0 or a byte count on success, -1 when
 * sendRecvMessage fails, usually -2 for rejected arguments, and lower values for device-reported
 * or unrecognised errors.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqMisc extends ArqServerFunction {
	
	/**
	 * Command type byte sent with every request in this class except echo; the constants that
	 * follow are command ids within that type.
	 */
	private static final byte CMD_TYPE_MISC = (byte) 0x0B;
	private static final byte CMD_MISC_BUZZER = (byte) 0x01;
	private static final byte CMD_MISC_LED = (byte) 0x02;
	private static final byte CMD_SET_DATE = (byte) 0x03;
	private static final byte CMD_GET_DATE = (byte) 0x04;
	private static final byte CMD_GET_RNG = (byte) 0x05;
	private static final byte CMD_READ_NVSRAM = (byte) 0x06;
	private static final byte CMD_WRITE_NVSRAM = (byte) 0x07;
	private static final byte CMD_GET_SYSTEM_MSG = (byte) 0x08;
	private static final byte CMD_SET_SYSTEM_MSG = (byte) 0x09;
	private static final byte CMD_ENTER_SYS_CMD = (byte) 0x0A;
	private static final byte CMD_GET_RDP_VER = (byte) 0x0B;
	
	/**
	 * Echo has its own type/id pair instead of using the misc type.
	 */
	private static final byte CMD_TYPE_ECHO = (byte) 0x00;
	private static final byte CMD_ID_ECHO = (byte) 0x01;
	
	/**
	 * Response codes read through getFrameRespond. In hex, 2817 to 2820 are 0x0B01 to 0x0B04, so
	 * they share their high byte with CMD_TYPE_MISC.
	 */
	private static final short MISC_SUCCESS = (short) 0;
	private static final short MISC_TIME_FORMAT_ERROR = (short) 2817;
	private static final short MISC_NVSRAM_READ_FAILED = (short) 2818;
	private static final short MISC_NVSRAM_WRITE_FAILED = (short) 2819;
	private static final short MISC_SYSPARA_TYPE_ERROR = (short) 2820;
	
	public ArqMisc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}
	
	
	/**
	 * Arguments are checked before any I/O, so bad input costs no round trip. Returns 0 on
	 * success, -1 on I/O failure, -2 for bad arguments and -3 for any non-zero response.
	 */
	public int buzzerCtl(int repeat, int ontime, int offtime) {
		String TAG = "ArqMisc.buzzerCtl";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (ontime < 0 || offtime < 0 || repeat < 1) {
			Log.e(TAG, "Bad args: ontime/offtime < 0 or repeat < 1");
			return -2;
		}
		// The timeout is the total beep time plus 500, with a floor of 1500 when the total is
		// under 1000. For example, repeat 3, ontime 200 and offtime 100 give 900, so the timeout
		// is 1500; repeat 2, ontime 500 and offtime 300 give 1600, so it is 2100.
		int ms = (ontime + offtime) * repeat;
		if (ms < 1000) {
			ms = 1500;
		} else {
			ms = ms + 500;
		}
		trans.setArqTimeOut(ms);
		
		// Frame layout: repeat as one byte (the cast keeps only its low 8 bits), then ontime and
		// offtime, each through appendParameterDec2Bcd with width 4.
		trans.appendParameter((byte) repeat);
		trans.appendParameterDec2Bcd(ontime, 4);
		trans.appendParameterDec2Bcd(offtime, 4);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_MISC_BUZZER, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			return 0;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -3;
	}
	
	public int led(int id, int onoff) {
		String TAG = "ArqMisc.led";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only ids 1 to 4 are accepted; onoff is sent as a single byte with no range check.
		if (id < 1 || id > 4) {
			Log.e(TAG, "Bad args: id = " + id);
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte) id);
		trans.appendParameter((byte) onoff);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_MISC_LED, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			Log.i(TAG, "led control success.");
			return 0;
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}
	
	/**
	 * Needs exactly 14 characters, which are sent as ASCII bytes with no other check here. The
	 * device rejects a bad layout with MISC_TIME_FORMAT_ERROR, which maps to -3; other non-zero
	 * responses give -4.
	 */
	public int setDate(String date) {
		String TAG = "ArqMisc.setDate";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (date.length() != 14) {
			Log.e(TAG, "Bad Args: date = " + date);
			return -2;
		}
		
		trans.setArqTimeOut();
		
		// Looking up a charset by name throws the checked UnsupportedEncodingException, and that
		// case is reported as bad arguments (-2).
		try {
			byte[] buf = date.getBytes("US-ASCII");
			trans.appendParameter(buf, buf.length);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_SET_DATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			return 0;
		}
		if (respond == MISC_TIME_FORMAT_ERROR) {
			Log.e(TAG, "Wrong date format.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}
	
	/**
	 * Same as setDate line for line, including the command id and return codes, so a change to one
	 * usually needs the same change in the other.
	 */
	public int setDateWithOutPermission(String date) {
		String TAG = "ArqMisc.setDateWithOutPermission";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (date.length() != 14) {
			Log.e(TAG, "Bad Args: date = " + date);
			return -2;
		}
		
		trans.setArqTimeOut();
		
		try {
			byte[] buf = date.getBytes("US-ASCII");
			trans.appendParameter(buf, buf.length);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_SET_DATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			return 0;
		}
		if (respond == MISC_TIME_FORMAT_ERROR) {
			Log.e(TAG, "Wrong date format.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}
	
	/**
	 * Returns the device clock as a 14-character string. It returns null on I/O failure, on a
	 * non-zero response, or when the data length is not 14.
	 */
	public String getDate() {
		String TAG = "ArqMisc.getDate";
		int ret = 0;
		short respond = 0;

		byte[] date = new byte[14];

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_DATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return null;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			ret = trans.getFrameDataLen();
			// A successful reply with the wrong length, or a short copy, drops through to the
			// generic log below, where respond is then 0.
			if (ret == 14) {
				ret = trans.getFrameData(date, 0, 14);
				if (ret == 14) {
					return ArqConverts.asciiBytesToString(date);
				}
			} else {
				Log.e(TAG, "Got frame data length = " + ret + " != " + 14);
			}
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);
		return null;
	}
	
	/**
	 * Asks for len random bytes, sending len as a single byte, and copies them into rng, which may
	 * be longer than len. Returns 0 only when the reply holds exactly len bytes; anything else
	 * after a completed exchange gives -3.
	 */
	public int getRng(byte[] rng, int len) {
		String TAG = "ArqMisc.getRng";
		int ret = 0;
		int msglen = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (rng == null || rng.length < len) {
			if (rng == null) {
				Log.e(TAG, "Bad args: rng == null.");
			} else {
				Log.e(TAG, "Bad args: rng.length = " + rng.length + "; len = "
						+ len);
			}
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte) len);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_RNG, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			msglen = trans.getFrameDataLen();
			if (msglen == len) {
				ret = trans.getFrameData(rng, 0, len);
				if (ret == len) {
					return 0;
				}
			} else {
				Log.e(TAG, "Got frame data length = " + msglen + " != " + len);
			}
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}
	
	/**
	 * The request carries offset (width 4) and len (width 2). The reply starts with a two-byte BCD
	 * count, and that many bytes, taken from reply position 2 onward, are copied into rbuf. The
	 * count is returned.
	 */
	public int readNvSram(int offset, int len, byte[] rbuf) {
		String TAG = "ArqMisc.readNvSram";
		int ret = 0;
		short respond = 0;

		byte[] bcd = new byte[2];

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (rbuf == null || rbuf.length < len) {
			if (rbuf == null) {
				Log.e(TAG, "Bad args: rbuf == null.");
			} else {
				Log.e(TAG, "Bad args: rbuf.length = " + rbuf.length + " < "
						+ len);
			}
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameterDec2Bcd(offset, 4);
		trans.appendParameterDec2Bcd(len, 2);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_READ_NVSRAM, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			ret = trans.getFrameData(bcd, 0, 2);
			if (ret == 2) {
				// The count comes from the reply, not from len, so the returned value may differ
				// from the length requested.
				int msgLen = (int) ArqConverts.bcd2Dec(bcd, 2);
				
				ret = trans.getFrameData(rbuf, 2, msgLen);
				if (ret == msgLen) {
					return msgLen;
				}
			}
		}
		// This check comes after the success block, so a reported read failure gives -3, while a
		// success reply with missing data ends at -4.
		if (respond == MISC_NVSRAM_READ_FAILED) {
			Log.e(TAG, "Read nvsram failed.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -4;
	}
	
	/**
	 * Sends offset (width 4), len (width 2) and then the first len bytes of wbuf. On success, the
	 * two-byte BCD count at the start of the reply is returned.
	 */
	public int writeNvSram(int offset, int len, byte[] wbuf) {
		String TAG = "ArqMisc.writeNvSram";
		int ret = 0;
		int msgLen = 0;
		short respond = 0;

		byte[] bcd = new byte[2];

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (wbuf == null || wbuf.length < len) {
			if (wbuf == null) {
				Log.e(TAG, "Bad args: wbuf == null.");
			} else {
				Log.e(TAG, "Bad args: wbuf.length = " + wbuf.length + " < "
						+ len);
			}
			return -2;
		}

		trans.setArqTimeOut();
		
		trans.appendParameterDec2Bcd(offset, 4);
		trans.appendParameterDec2Bcd(len, 2);
		trans.appendParameter(wbuf, len);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_WRITE_NVSRAM, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			ret = trans.getFrameData(bcd, 0, 2);
			if (ret == 2) {
				msgLen = (int) ArqConverts.bcd2Dec(bcd, 2);
				return msgLen;
			}
		}
		if (respond == MISC_NVSRAM_WRITE_FAILED) {
			Log.e(TAG, "Write nvsram failed.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -4;
	}
	

	/**
	 * An index from 1 to 5 picks the item. The reply is a one-byte length followed by that many
	 * bytes, which are copied into rbuf from reply position 1, and the length is returned.
	 */
	public int getSystemInfo(int index, byte[] rbuf) {
		String TAG = "ArqMisc.getSystemInfo";
		int ret = 0;
		int msgLen = 0;
		short respond = 0;

		byte[] num = new byte[1];

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (rbuf == null || index < 1 || index > 5) {
			Log.e(TAG, "Bad args: rbuf == null or index = " + index);
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte) index);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_SYSTEM_MSG, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			ret = trans.getFrameData(num, 0, 1);
			if (ret == 1) {
				// The mask keeps lengths from 128 to 255 positive: byte 0xC8 gives 200, not -56.
				msgLen = num[0] & 0xFF;
				ret = trans.getFrameData(rbuf, 1, msgLen);
				if (ret == msgLen) {
					return msgLen;
				}
			}
		}
		if (respond == MISC_SYSPARA_TYPE_ERROR) {
			Log.e(TAG, "parameter type error.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -4;
	}
	
	/**
	 * Only key 1 or 2 is accepted. value is sent as one byte, so only its low 8 bits reach the
	 * device.
	 */
	public int setSystemInfo(int key, int value) {
		String TAG = "ArqMisc.setSystemInfo";
		int ret = 0;
		short respond = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (key < 1 || key > 2) {
			Log.e(TAG, "Bad args: key = " + key);
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte)key);
		trans.appendParameter((byte)value);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_SET_SYSTEM_MSG, trans);
		if (ret < 0) {
			Log.e(TAG,"IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == MISC_SUCCESS)	return 0;
		if (respond == MISC_SYSPARA_TYPE_ERROR) {
			Log.e(TAG, "parameter type error.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}
	
	/**
	 * Waits until the device replies or the timeout runs out. Returns 0 on success, -1 on I/O
	 * failure and -2 for any non-zero response.
	 */
	public int enterCmdMode() {
		String TAG = "ArqMisc.enterCmdMode";
		int ret = 0;		
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// 24*60*60*1000 is 86,400,000, one day in milliseconds.
		trans.setArqTimeOut(24*60*60*1000);
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_ENTER_SYS_CMD, trans);
		if (ret < 0) {
			Log.e(TAG,"IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == MISC_SUCCESS)	return 0;
		Log.e(TAG, "unknown error: respond = " + respond);
		return -2;		
	}
	
	/**
	 * The reply starts with a one-byte length (0 to 255). That many bytes are copied into ver from
	 * reply position 1, and the length is returned. An error reply, or a reply or ver too short for
	 * that length, gives -2 instead.
	 */
	public int getRdpVer(byte[] ver) {
		String TAG = "ArqMisc.getRdpVer";
		int ret = 0;		
		short respond = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_RDP_VER, trans);
		if (ret < 0) {
			Log.e(TAG,"IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		// A non-zero response and a short copy into ver both end at -2, the same code enterCmdMode
		// uses for a device error.
		if(respond == MISC_SUCCESS)	{
			byte[] len = new byte[1];
			trans.getFrameData(len, 0, 1);
			// The mask turns the signed length byte into 0 to 255 in both the copy request and the
			// returned value.
			if (trans.getFrameData(ver, 1, len[0]&0xFF) == (len[0]&0xFF))
				return len[0]&0xFF;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -2;		
	}
	
	
	/**
	 * Only checks that the exchange completes. The response code is never read, so any reply
	 * within the caller's timeout counts as success (0), and only a failed sendRecvMessage gives
	 * -1.
	 */
	public int echoWithOutPermission(int timeout) {
		String TAG = "ArqMisc.echoWithOutPermission";
		int ret = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut(timeout);
		
		ret = sendRecvMessage(CMD_TYPE_ECHO, CMD_ID_ECHO, trans);
		if (ret < 0) {
			Log.e(TAG,"IO Error! ret = " + ret);
			return -1;
		}
		
		return 0;		
	}
	
}
