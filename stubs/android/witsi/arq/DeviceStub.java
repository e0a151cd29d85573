package android.witsi.arq;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the terminal's secure processor, which can't be had here: not its firmware, a plain
 * device behind a DataTransmit. It checks each request frame and queues the answer, computed from
 * its own state (clock, LEDs, NVSRAM, system info, printer), and can send events of its own.
 */
public class DeviceStub implements DataTransmit {

	private static final String TAG = "DeviceStub";

	private static final int FAILED = 0xffff;
	private static final int TIME_FORMAT_ERROR = 0x0B01;
	private static final int NVSRAM_READ_FAILED = 0x0B02;
	private static final int NVSRAM_WRITE_FAILED = 0x0B03;
	private static final int SYSPARA_TYPE_ERROR = 0x0B04;
	private static final int PRINTER_NOT_INITED = 0x0903;

	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private final SecureRandom mRandom = new SecureRandom();
	private final byte[] mNvSram = new byte[1024];
	private final int[] mLeds = new int[256];
	private final byte[][] mSystemInfo = { null, { 0 }, { 0 },
			"SN00000001".getBytes(StandardCharsets.US_ASCII),
			"HW1.0".getBytes(StandardCharsets.US_ASCII),
			"FW1.0".getBytes(StandardCharsets.US_ASCII) };
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private long mClockOffset = 0;
	private boolean mCmdMode = false;
	private boolean mPrinterReady = false;
	private int mEventSequence = 0;

	public DeviceStub() {
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mDateFormat.setLenient(false);
	}

	public synchronized int _arq_send_frame(byte[] frame) {
		int dataLen = frame.length < 11 ? -1 : (int) ArqConverts.bcd2Dec(frame, 6, 2);
		if (dataLen < 0 || frame.length != dataLen + 11 || frame[0] != 0x02
				|| (frame[1] & 0xff) != 0x81 || frame[2] != 0x01 || frame[frame.length - 1] != 0x03
				|| (CRC16.crc16((short) 0, frame, 1, frame.length - 4) & 0xffff)
						!= ((frame[frame.length - 3] & 0xff) | ((frame[frame.length - 2] & 0xff) << 8))) {
			Log.e(TAG, "bad request frame: " + ArqConverts.bytesToHexString(frame, 0, frame.length));
			return -1;
		}
		byte[] data = new byte[dataLen];
		System.arraycopy(frame, 8, data, 0, dataLen);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int code = answer(frame[4] & 0xff, frame[5] & 0xff, data, answer);
		byte[] body = answer.toByteArray();
		byte[] payload = new byte[body.length + 2];
		payload[0] = (byte) (code >> 8);
		payload[1] = (byte) code;
		System.arraycopy(body, 0, payload, 2, body.length);
		queueFrame(frame[3], frame[4], frame[5], payload);
		return 0;
	}

	public synchronized byte[] _arq_receive_frame() {
		if (mOut.size() == 0) return null;
		byte[] bytes = mOut.toByteArray();
		mOut.reset();
		return bytes;
	}

	/** Sends a frame of the device's own, which ArqService hands to the listeners of its type. */
	public synchronized void sendEvent(byte type, byte id, byte[] data) {
		mEventSequence = mEventSequence % 255 + 1;
		queueFrame((byte) mEventSequence, type, id, data);
	}

	/** The state of LED id, as the last LED command set it. */
	public synchronized int led(int id) {
		return mLeds[id];
	}

	/** What the printer printed since the start. */
	public synchronized byte[] printed() {
		return mPrinted.toByteArray();
	}

	private void queueFrame(byte sequence, byte type, byte id, byte[] payload) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] bcd = new byte[2];
		ArqConverts.dec2Bcd(payload.length, bcd, 2);
		bout.write(0x02);
		bout.write(0x81);
		bout.write(0x01);
		bout.write(sequence);
		bout.write(type);
		bout.write(id);
		bout.write(bcd, 0, 2);
		bout.write(payload, 0, payload.length);
		byte[] bytes = bout.toByteArray();
		int crc = CRC16.crc16((short) 0, bytes, 1, bytes.length - 1) & 0xffff;
		bout.write(crc & 0xff);
		bout.write(crc >> 8);
		bout.write(0x03);
		mOut.write(bout.toByteArray(), 0, bout.size());
	}

	/** Carries out one command, writes its answer data to out and returns the answer code. */
	private int answer(int type, int id, byte[] data, ByteArrayOutputStream out) {
		switch ((type << 8) | id) {
		case 0x0001: // echo, with the mode
			out.write(0);
			out.write(mCmdMode ? 1 : 0);
			return 0;
		case 0x0002: // sleep
		case 0x0003: // reset
		case 0x0B01: // buzzer
			return 0;
		case 0x0B02: // LED: id, on/off
			mLeds[data[0] & 0xff] = data[1];
			return 0;
		case 0x0B03: { // set date
			String text = new String(data, StandardCharsets.US_ASCII);
			ParsePosition pos = new ParsePosition(0);
			Date date = text.matches("[0-9]{14}") ? mDateFormat.parse(text, pos) : null;
			if (date == null || pos.getIndex() != 14) return TIME_FORMAT_ERROR;
			mClockOffset = date.getTime() - System.currentTimeMillis();
			return 0;
		}
		case 0x0B04: { // get date
			byte[] text = mDateFormat.format(new Date(System.currentTimeMillis() + mClockOffset))
					.getBytes(StandardCharsets.US_ASCII);
			out.write(text, 0, text.length);
			return 0;
		}
		case 0x0B05: { // random bytes
			byte[] rng = new byte[data[0] & 0xff];
			mRandom.nextBytes(rng);
			out.write(rng, 0, rng.length);
			return 0;
		}
		case 0x0B06: // read NVSRAM: offset, length
		case 0x0B07: { // write NVSRAM: offset, length, data
			long offset = ArqConverts.bcd2Dec(data, 0, 4);
			int len = (int) ArqConverts.bcd2Dec(data, 4, 2);
			if (offset + len > mNvSram.length) return id == 0x06 ? NVSRAM_READ_FAILED : NVSRAM_WRITE_FAILED;
			out.write(data, 4, 2);
			if (id == 0x06) out.write(mNvSram, (int) offset, len);
			else System.arraycopy(data, 6, mNvSram, (int) offset, len);
			return 0;
		}
		case 0x0B08: { // get system info: index
			int index = data[0];
			if (index < 1 || index >= mSystemInfo.length) return SYSPARA_TYPE_ERROR;
			out.write(mSystemInfo[index].length);
			out.write(mSystemInfo[index], 0, mSystemInfo[index].length);
			return 0;
		}
		case 0x0B09: // set system info: key, value
			if (data[0] != 1 && data[0] != 2) return SYSPARA_TYPE_ERROR;
			mSystemInfo[data[0]] = new byte[] { data[1] };
			return 0;
		case 0x0B0A: // command mode
			mCmdMode = true;
			return 0;
		case 0x0B0B: { // RDP version
			byte[] ver = "RDP-STUB-1.0".getBytes(StandardCharsets.US_ASCII);
			out.write(ver.length);
			out.write(ver, 0, ver.length);
			return 0;
		}
		case 0x0901: // printer init
			mPrinterReady = true;
			return 0;
		}
		if (type != 0x09 || id < 0x02 || id > 0x06) return FAILED;
		if (!mPrinterReady) return PRINTER_NOT_INITED;
		switch (id) {
		case 0x02: // status
		case 0x03: // font init
			out.write(0);
			break;
		case 0x05: { // print data: x, y, length, data
			int len = (int) ArqConverts.bcd2Dec(data, 2, 2);
			mPrinted.write(data, 4, len);
			byte[] count = new byte[4];
			ArqConverts.dec2Bcd(len, count, 4);
			out.write(count, 0, 4);
			break;
		}
		case 0x06: // close
			mPrinterReady = false;
			break;
		}
		return 0;
	}
}
