/*
 * Drives the device printer through request/reply frames under command type 0x09: initialise,
 * query status, set up fonts, set heat time, send print data and close. Each method builds a fresh
 * ArqSimpleTransceiver, sets the default timeout and appends any parameters. It then calls the
 * inherited sendRecvMessage and maps the response code to an int result. All of these commands
 * except initPrinter can be answered with PRINTER_NOT_INITED, which means initPrinter should be
 * called before the others.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

public class ArqPrinter extends ArqServerFunction {

	private static final byte CMD_TYPE_PRINTER = (byte) 0x09;
	private static final byte CMD_PRINTER_INIT = (byte) 0x01;
	private static final byte CMD_GET_STATUS = (byte) 0x02;
	private static final byte CMD_FONT_INIT = (byte) 0x03;
	private static final byte CMD_SET_HEAT_TIME = (byte) 0x04;
	private static final byte CMD_PRINT_DATA = (byte) 0x05;
	private static final byte CMD_CLOSE_PRINTER = (byte) 0x06;

	/**
	 * In hex, 2305 to 2307 are 0x0901 to 0x0903, so they share their high byte with
	 * CMD_TYPE_PRINTER.
	 */
	private static final short PRINTER_SUCCESS = (short) 0;
	private static final short PRINTER_INIT_FAILED = (short) 2305;
	private static final short PRINTER_PRINT_FAILED = (short) 2306;
	private static final short PRINTER_NOT_INITED = (short) 2307;

	public ArqPrinter(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * Returns 0 on success, -1 on I/O failure, -2 when the device reports PRINTER_INIT_FAILED and
	 * -3 for any other response.
	 */
	public int initPrinter() {
		String TAG = "ArqPrinter.initPrinter";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINTER_INIT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			Log.i(TAG, "Printer init success.");
			return 0;
		}
		if (respond == PRINTER_INIT_FAILED) {
			Log.e(TAG, "printer init failed.");
			return -2;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -3;
	}

	/**
	 * Success requires exactly one data byte, which is copied into stabuf. Any other length, or a
	 * short copy, falls through to -4 unless the printer reports that it is not initialised (-3).
	 */
	public int getStatus(byte[] stabuf) {
		String TAG = "ArqPrinter.getStatus";
		int ret = 0;
		int msglen = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if (stabuf == null) {
			Log.e(TAG, "Bad args: stabuf == null.");
			return -2;
		}
		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_GET_STATUS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			msglen = trans.getFrameDataLen();
			if (msglen == 1) {
				ret = trans.getFrameData(stabuf, 0, 1);
				if (ret == 1) {
					return 0;
				}
			} else {
				Log.e(TAG, "Got Frame data length failed.");
			}
		}
		if (respond == PRINTER_NOT_INITED) {
			Log.e(TAG, "printer NOT inited yet.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -4;

	}

	/**
	 * Handles the reply the same way as getStatus: exactly one data byte is copied into resbuf.
	 */
	public int fontInit(byte[] resbuf) {
		String TAG = "ArqPrinter.fontInit";
		int ret = 0;
		int msglen = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if (resbuf == null) {
			Log.e(TAG, "Bad args: resbuf == null.");
			return -2;
		}
		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_FONT_INIT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			msglen = trans.getFrameDataLen();
			if (msglen == 1) {
				ret = trans.getFrameData(resbuf, 0, 1);
				if (ret == 1) {
					return 0;
				}
			} else {
				Log.e(TAG, "Got Frame data length failed.");
			}
		}
		if (respond == PRINTER_NOT_INITED) {
			Log.e(TAG, "printer NOT inited yet.");
			return -3;
		}
		Log
				.e(TAG, "unknown error: respond = " + respond + "; ret = "
						+ ret);
		return -4;
	}

	/**
	 * htime is sent through appendParameterDec2Bcd with width 4; only negative values are rejected
	 * here.
	 */
	public int setHeatTime(int htime) {
		String TAG = "ArqPrinter.setHeatTime";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if (htime < 0) {
			Log.e(TAG, "Bad args. htime = " + htime);
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameterDec2Bcd(htime, 4);
		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_HEAT_TIME, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			Log.i(TAG, "set heat time success.");
			return 0;
		}
		if (respond == PRINTER_NOT_INITED) {
			Log.e(TAG, "printer NOT inited yet.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}

	/**
	 * Frame layout: x and y as single bytes (low 8 bits each), buflen with width 2, then the first
	 * buflen bytes of buf. The 9999 cap matches the four decimal digits that two BCD bytes can
	 * hold.
	 */
	public int printData(int x, int y, byte[] buf, int buflen) {
		String TAG = "ArqPrinter.printData";
		int ret = 0;
		short respond = 0;

		byte[] bcd = new byte[4];

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if (buflen > 9999) {
			Log.e(TAG, "Bad args: buflen = " + buflen);
			return -2;
		}
		if (buf == null || buf.length < buflen) {
			if (buf == null) {
				Log.e(TAG, "Bad args: buf == null.");
			} else {
				Log.e(TAG, "Bad args: buf.length = " + buf.length
						+ "; buflen = " + buflen);
			}
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameterDec2Bcd(buflen, 2);
		trans.appendParameter(buf, buflen);
		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			// Success requires a 4-byte BCD field in the reply, which is returned as a decimal
			// int; any other length falls through to the error checks below.
			ret = trans.getFrameDataLen();
			if (ret == 4) {
				ret = trans.getFrameData(bcd, 0, 4);
				if (ret == 4) {
					return (int) ArqConverts.bcd2Dec(bcd, 4);
				}
			} else {
				Log.e(TAG, "Got frame data length = " + ret + " != " + 4);
			}

		}
		// Error mapping: -3 when the printer is not initialised, -4 when printing failed, and -5
		// for anything else, including a success reply with bad data.
		if (respond == PRINTER_NOT_INITED) {
			Log.e(TAG, "printer NOT inited yet.");
			return -3;
		}
		if (respond == PRINTER_PRINT_FAILED) {
			Log.e(TAG, "printer data failed.");
			return -4;
		}
		Log
				.e(TAG, "unknown error: respond = " + respond + "; ret = "
						+ ret);
		return -5;
	}

	/**
	 * Unlike the other methods, a not-initialised printer maps to -2 here and unknown responses to
	 * -3.
	 */
	public int printerExit() {
		String TAG = "ArqPrinter.printerExit";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut();
		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_CLOSE_PRINTER, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {
			Log.i(TAG, "Close printer success.");
			return 0;
		}
		if (respond == PRINTER_NOT_INITED) {
			Log.e(TAG, "printer NOT inited yet.");
			return -2;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -3;
	}

}
