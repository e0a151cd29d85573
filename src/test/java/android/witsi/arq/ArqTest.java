/*
 * Drives every command through the function classes against DeviceStub and checks both the return
 * values and the device's state. It then feeds ArqService raw bytes through ScriptedLink to test
 * timeouts, link errors and frame parsing. Each test gets its own device and service.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through ArqService and the function classes, joined to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArqTest {

	static class Listener extends Binder implements ArqReceiverListener {
		/**
		 * A blocking queue lets the test thread wait with poll(timeout) for messages that
		 * actionPerformed adds from whatever thread calls it.
		 */
		final BlockingQueue<ArqMessage> got = new LinkedBlockingQueue<ArqMessage>();

		public void actionPerformed(ArqMessage msg) {
			got.add(msg);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	/** A link whose reads are scripted by the test. */
	static class ScriptedLink implements DataTransmit {
		/**
		 * Each poll hands out one scripted read, then null once none are left, which means no
		 * bytes arrived.
		 */
		final Queue<byte[]> reads = new ConcurrentLinkedQueue<byte[]>();
		/**
		 * Every send returns this value. With 0 and no scripted read, a request times out.
		 */
		int sendResult = 0;

		public int _arq_send_frame(byte[] frame) {
			return sendResult;
		}

		public byte[] _arq_receive_frame() {
			return reads.poll();
		}
	}

	private DeviceStub device;
	private ArqService service;
	private ArqMisc misc;
	private ArqPrinter printer;
	private ArqStatus status;

	@Before
	public void setUp() {
		// A fresh DeviceStub per test keeps the clock offset, LEDs, NVSRAM, command mode and
		// printer state from leaking between tests.
		Context context = RuntimeEnvironment.getApplication();
		device = new DeviceStub();
		service = new ArqService(device);
		misc = new ArqMisc(context, service);
		printer = new ArqPrinter(context, service);
		status = new ArqStatus(context, service);
	}

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	@Test
	public void echoAndMode() throws Exception {
		assertEquals(0, misc.echoWithOutPermission(3000));
		assertEquals(0, status.echoWithOutPermission(3000));
		// A caller on another thread at the same time gets its own answers.
		int[] lengths = new int[5];
		// getRdpVer returns 12, the length of "RDP-STUB-1.0", while echo returns mode 0. An answer
		// delivered to the wrong caller would fail one of the two checks.
		Thread other = new Thread(() -> {
			for (int i = 0; i < lengths.length; i++) lengths[i] = misc.getRdpVer(new byte[255]);
		});
		other.start();
		for (int i = 0; i < lengths.length; i++) assertEquals(0, status.echoWithOutPermission(3000));
		other.join();
		assertArrayEquals(new int[] { 12, 12, 12, 12, 12 }, lengths);
	}

	@Test
	public void commandModeShowsInTheMode() {
		assertEquals(0, misc.enterCmdMode());
		// Echo returns the device's mode: 0 before enterCmdMode and 1 after it.
		assertEquals(1, status.echoWithOutPermission(3000));
	}

	@Test
	public void sleepAndResetSucceedOnEveryCall() {
		for (int i = 0; i < 3; i++) {
			assertEquals(0, status.Sleep());
			assertEquals(0, status.reset());
		}
	}

	@Test
	public void buzzerAndLed() {
		assertEquals(0, misc.buzzerCtl(2, 100, 100));
		assertEquals(0, misc.led(3, 1));
		assertEquals(1, device.led(3));
	}

	@Test
	public void setThenGetDate() {
		assertEquals(0, misc.setDate("20260102030405"));
		// Only the first 12 digits are compared, because seconds may pass between the set and the
		// get.
		assertTrue(misc.getDate().startsWith("202601020304"));
		assertEquals(0, misc.setDateWithOutPermission("20300607080910"));
		assertTrue(misc.getDate().startsWith("203006070809"));
	}

	@Test
	public void randomBytes() {
		byte[] rng = new byte[16];
		assertEquals(0, misc.getRng(rng, 16));
		// For random data, 16 zero bytes have odds of 2^-128, so all zeros means no data came
		// back.
		assertFalse(Arrays.equals(new byte[16], rng));
	}

	@Test
	public void writeThenReadNvSram() {
		byte[] data = "twelve bytes".getBytes(StandardCharsets.US_ASCII);
		assertEquals(12, misc.writeNvSram(123, 12, data));
		byte[] back = new byte[12];
		assertEquals(12, misc.readNvSram(123, 12, back));
		assertArrayEquals(data, back);
	}

	@Test
	public void setThenGetSystemInfoAndRdpVersion() {
		byte[] buf = new byte[255];
		assertEquals(0, misc.setSystemInfo(2, 9));
		// getSystemInfo returns the value's length, 1, and puts the value 9 in buf[0].
		assertEquals(1, misc.getSystemInfo(2, buf));
		assertEquals(9, buf[0]);
		int len = misc.getRdpVer(buf);
		assertEquals("RDP-STUB-1.0", new String(buf, 0, len, StandardCharsets.US_ASCII));
	}

	@Test
	public void printerFromInitToClose() {
		byte[] res = new byte[1];
		byte[] text = "receipt".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0, printer.initPrinter());
		assertEquals(0, printer.getStatus(res));
		assertEquals(0, printer.fontInit(res));
		assertEquals(0, printer.setHeatTime(50));
		assertEquals(text.length, printer.printData(0, 0, text, text.length));
		assertArrayEquals(text, device.printed());
		assertEquals(0, printer.printerExit());
	}

	@Test
	public void deviceEventReachesListenersOfItsTypeUntilUnregistered() throws Exception {
		Listener listener = new Listener();
		Listener otherType = new Listener();
		service.registerListener(listener, 0x12);
		service.registerListener(otherType, 0x13);
		device.sendEvent((byte) 0x12, (byte) 0x05, new byte[] { 7 });
		ArqMessage msg = listener.got.poll(2, TimeUnit.SECONDS);
		assertEquals(0x1205, msg.getCode());
		// The frame keeps the type, the id, the BCD length 0x00 0x01 and the data byte, without
		// the link framing.
		assertArrayEquals(new byte[] { 0x12, 0x05, 0x00, 0x01, 7 }, msg.getFrame());

		service.unregisterListener(listener);
		device.sendEvent((byte) 0x12, (byte) 0x06, new byte[] { 8 });
		// After unregisterListener the next 0x12 event reaches no one, and the 0x13 listener never
		// hears anything.
		assertNull(listener.got.poll(1, TimeUnit.SECONDS));
		assertNull(otherType.got.poll());
	}

	@Test
	public void deviceErrorsMapToEachMethodsReturn() {
		// These are device-side errors: month 13, NVSRAM 1020 + 8 past its 1024 bytes, and
		// printing before initPrinter each give -3, while printerExit before init gives -2.
		assertEquals(-3, misc.setDate("20261340000000"));
		assertEquals(-3, misc.readNvSram(1020, 8, new byte[8]));
		assertEquals(-3, misc.writeNvSram(1020, 8, new byte[8]));
		assertEquals(-3, printer.printData(0, 0, new byte[] { 1 }, 1));
		assertEquals(-2, printer.printerExit());
	}

	@Test
	public void refusedArguments() {
		// Each of these is turned down with -2: buzzer 0, LED 5, a 4-character date, lengths over
		// the buffer, system info index 6 and key 3, heat time -1, and 10000 print bytes.
		assertEquals(-2, misc.buzzerCtl(0, 100, 100));
		assertEquals(-2, misc.led(5, 1));
		assertEquals(-2, misc.setDate("2026"));
		assertEquals(-2, misc.getRng(new byte[2], 4));
		assertEquals(-2, misc.readNvSram(0, 4, new byte[2]));
		assertEquals(-2, misc.writeNvSram(0, 4, new byte[2]));
		assertEquals(-2, misc.getSystemInfo(6, new byte[8]));
		assertEquals(-2, misc.setSystemInfo(3, 1));
		assertEquals(-2, printer.setHeatTime(-1));
		assertEquals(-2, printer.printData(0, 0, new byte[10000], 10000));
		// Over 1024 data bytes the package isn't built, nothing is sent, and it is an I/O error.
		assertEquals(0, printer.initPrinter());
		assertEquals(-1, printer.printData(0, 0, new byte[2000], 2000));
		assertEquals(0, device.printed().length);
	}

	@Test
	public void linkFailuresAndTimeouts() {
		ScriptedLink link = new ScriptedLink();
		ArqService linked = new ArqService(link);
		try {
			// Type 0, id 1 is echo in DeviceStub's table. Here it only has to be a valid package.
			byte[] buf = new ArqSimpleTransceiver().buildSendPackage((byte) 0, (byte) 1);
			// The send succeeds, but no read is scripted, so the call ends on the 100 ms timeout
			// with -3.
			assertEquals(-3, linked.arqSendReceive(buf, buf.length, 100));
			link.sendResult = -5;
			// A link error comes back unchanged from arqSendReceive, and reset turns it into -1.
			assertEquals(-5, linked.arqSendReceive(buf, buf.length, 100));
			assertEquals(-1, new ArqStatus(RuntimeEnvironment.getApplication(), linked).reset());
		} finally {
			linked.OnFinishService();
		}
	}

	@Test
	public void frameParsingSkipsNoiseJoinsSplitReadsSplitsJoinedFramesAndDropsBadCrc() throws Exception {
		ScriptedLink link = new ScriptedLink();
		ArqService linked = new ArqService(link);
		try {
			Listener listener = new Listener();
			linked.registerListener(listener, 0x12);
			// Type 0x12, id 0x01, 12 data bytes (BCD 0x00 0x12), CRC-16/XMODEM 0x1b75 low byte first.
			byte[] frame = { 0x02, (byte) 0x81, 0x01, 0x07, 0x12, 0x01, 0x00, 0x12, 1, 2, 3, 4, 5, 6,
					7, 8, 9, 10, 11, 12, 0x75, 0x1b, 0x03 };
			byte[] badCrc = frame.clone();
			// Changing the id byte breaks the CRC, so this copy must be dropped.
			badCrc[5] = 0x02;
			// The first read holds noise, then a false start (0x02 followed by 0x00 rather than
			// 0x81), then the first 9 frame bytes. The second read brings the rest.
			link.reads.add(concat(new byte[] { 0x55, 0x02, 0x00 }, Arrays.copyOfRange(frame, 0, 9)));
			link.reads.add(Arrays.copyOfRange(frame, 9, frame.length));
			// A bad frame followed by a good one, then two good frames in one read: four good
			// frames in all.
			link.reads.add(concat(badCrc, frame));
			link.reads.add(concat(frame, frame));

			// Listeners get bytes 4 to 19 (type, id, BCD length and the 12 data bytes), without
			// the first four bytes, the CRC and the end byte.
			byte[] expected = Arrays.copyOfRange(frame, 4, 20);
			for (int i = 0; i < 4; i++) {
				ArqMessage msg = listener.got.poll(2, TimeUnit.SECONDS);
				assertEquals(0x1201, msg.getCode());
				assertArrayEquals(expected, msg.getFrame());
			}
			// There is no fifth message, because the bad-CRC frame was dropped rather than
			// delivered.
			assertNull(listener.got.poll(1, TimeUnit.SECONDS));
		} finally {
			linked.OnFinishService();
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
