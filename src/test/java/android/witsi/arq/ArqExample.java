/*
 * Walks one library caller through the public API. It builds ArqService on a DeviceStub, wraps it
 * in ArqMisc, ArqPrinter and ArqStatus, runs each command and prints its result, then waits for an
 * unrequested event. Results are printed rather than asserted, so the run fails only when
 * something throws.
 */
package android.witsi.arq;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a library caller's part, under Robolectric, against the device stand-in
 * (stubs/). Run it with: mvn -B test -Dtest=ArqExample
 */
@RunWith(RobolectricTestRunner.class)
public class ArqExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DeviceStub device = new DeviceStub();
		ArqService service = new ArqService(device);
		ArqMisc misc = new ArqMisc(context, service);
		ArqPrinter printer = new ArqPrinter(context, service);
		ArqStatus status = new ArqStatus(context, service);

		// The listener counts this down, which lets the main thread wait for the event sent at the
		// end.
		final CountDownLatch heard = new CountDownLatch(1);
		class Listener extends Binder implements ArqReceiverListener {
			public void actionPerformed(ArqMessage msg) {
				System.out.println("listener got code 0x" + Integer.toHexString(msg.getCode()) + ", frame "
						+ ArqConverts.bytesToHexString(msg.getFrame(), 0, msg.getFrame().length));
				heard.countDown();
			}

			public IBinder asBinder() {
				return this;
			}
		}
		// Only frames of type 0x12 reach this listener, and the closing event uses that type.
		service.registerListener(new Listener(), 0x12);

		try {
			byte[] buf = new byte[255];
			System.out.println("echo (misc): " + misc.echoWithOutPermission(3000));
			System.out.println("echo, mode (status): " + status.echoWithOutPermission(3000));
			System.out.println("sleep: " + status.Sleep() + ", reset: " + status.reset());
			System.out.println("buzzer: " + misc.buzzerCtl(1, 100, 100) + ", led 1 on: " + misc.led(1, 1));
			// getDate reads the clock back, so each setDate shows in the value printed next to it.
			System.out.println("set date: " + misc.setDate("20261216120000") + ", get date: " + misc.getDate());
			System.out.println("set date (no permission): " + misc.setDateWithOutPermission("20261216130000")
					+ ", get date: " + misc.getDate());
			// getRng fills the first 8 bytes of buf, and the hex dump shows those 8.
			System.out.println("random: " + misc.getRng(buf, 8) + ", " + ArqConverts.bytesToHexString(buf, 0, 8));
			byte[] data = "NVSRAM".getBytes(StandardCharsets.US_ASCII);
			System.out.println("write nvsram: " + misc.writeNvSram(16, data.length, data));
			// The returned count is used as the number of bytes to decode.
			int len = misc.readNvSram(16, data.length, buf);
			System.out.println("read nvsram: " + len + ", " + new String(buf, 0, len, StandardCharsets.US_ASCII));
			System.out.println("set system info: " + misc.setSystemInfo(1, 5));
			len = misc.getSystemInfo(1, buf);
			System.out.println("get system info 1: " + len + ", " + Arrays.toString(Arrays.copyOf(buf, len)));
			len = misc.getRdpVer(buf);
			System.out.println("rdp version: " + new String(buf, 0, len, StandardCharsets.US_ASCII));
			// The echo after enterCmdMode reports the new mode, which ArqTest expects to be 1.
			System.out.println("enter command mode: " + misc.enterCmdMode() + ", mode now: "
					+ status.echoWithOutPermission(3000));
			System.out.println("printer init: " + printer.initPrinter() + ", status: " + printer.getStatus(buf)
					+ " (" + buf[0] + "), font init: " + printer.fontInit(buf) + ", heat time: "
					+ printer.setHeatTime(40));
			byte[] text = "Hello, receipt".getBytes(StandardCharsets.US_ASCII);
			System.out.println("print: " + printer.printData(0, 0, text, text.length) + " bytes, printer holds \""
					+ new String(device.printed(), StandardCharsets.US_ASCII) + "\"");
			System.out.println("printer exit: " + printer.printerExit());

			// The device sends type 0x12, id 0x01 without being asked, and it should reach the
			// listener as code 0x1201.
			device.sendEvent((byte) 0x12, (byte) 0x01, new byte[] { 0x55 });
			// Waits at most two seconds, and the run ends either way.
			heard.await(2, TimeUnit.SECONDS);
		} finally {
			// Sits in finally, so the service is finished even when a call throws.
			service.OnFinishService();
		}
	}
}
