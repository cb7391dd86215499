/*
 * Checks the CWMR calls that need no card: serial, node and USB ports, device identity, numbering
 * and modes, the display, settings, the block layout, hex conversion and version reports. Each
 * test uses its own port numbers and its own CWMR object, since JUnit makes a new test instance
 * per method.
 */
package cn.lorbetec;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4 and 11-13: ports, the device, its display, settings, block numbers, conversions, versions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private final CWMR cwmr = new CWMR();

	@Test
	public void serialPortOpensSetsBaudAndCloses() {
		int[] baud = new int[1];
		assertTrue(cwmr.ws_openPort(3) >= 0);
		assertTrue(cwmr.ws_getBaud(3, baud) >= 0);
		assertEquals(9600, baud[0]);
		assertTrue(cwmr.ws_setBaud(3, 115200) >= 0);
		// 115200 is accepted and 1234 refused. The read-back after the refusal still shows 115200,
		// so a bad rate leaves the old one in place.
		assertTrue(cwmr.ws_setBaud(3, 1234) < 0);
		cwmr.ws_getBaud(3, baud);
		assertEquals(115200, baud[0]);
		assertTrue(cwmr.ws_closePort(3) >= 0);
		// Once closed, the port answers nothing, and port 16 cannot be opened at all.
		assertTrue(cwmr.ws_callDevice(3) < 0);
		assertTrue(cwmr.ws_getBaud(3, baud) < 0);
		assertTrue(cwmr.ws_openPort(16) < 0);
	}

	@Test
	public void openPortEMakesTheNodeReadableAndWritable() throws Exception {
		File node = File.createTempFile("ttyS", null);
		node.deleteOnExit();
		// The node starts owner-only, so the check below proves openPortE widened it to rw-rw-rw-,
		// the mode chmod 666 gives.
		Files.setPosixFilePermissions(node.toPath(), PosixFilePermissions.fromString("rw-------"));
		assertTrue(cwmr.ws_openPortE(4, node.getPath()) >= 0);
		assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(node.toPath())));
		// callDevice answers with the device number, which is 1 until ws_setNumber changes it.
		assertEquals(1, cwmr.ws_callDevice(4));
		assertTrue(cwmr.ws_closePort(4) >= 0);
		assertTrue(cwmr.ws_openPortE(4, node.getPath() + ".missing") < 0);
	}

	@Test
	public void usbReaderIsFoundOpenedAndForgotten() {
		Context context = RuntimeEnvironment.getApplication();
		for (String name : new String[] {"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"}) {
			// UsbDevice is made without a constructor, and its fields are set by reflection. The
			// flag passed to the manager grants permission only to the node ending in 2.
			UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
			ReflectionHelpers.setField(device, "mVendorId", 0x5131);
			ReflectionHelpers.setField(device, "mProductId", 0x2007);
			ReflectionHelpers.setField(device, "mName", name);
			shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, name.endsWith("2"));
		}
		// Port 0 is reached through USB, and it fails until a context is set.
		assertTrue(cwmr.ws_callDevice(0) < 0);
		cwmr.ws_set_context(context);
		assertTrue(cwmr.ws_openPort(0) >= 0);
		// Two readers are attached, but only the permitted one is counted, so index 1 is refused.
		assertEquals(1, cwmr.ws_get_dev_usbcount());
		assertTrue(cwmr.ws_set_dev_usbindex(0) >= 0);
		assertEquals(0, cwmr.ws_get_dev_usbindex());
		assertTrue(cwmr.ws_set_dev_usbindex(1) < 0);
		assertEquals(1, cwmr.ws_callDevice(0));
		// ws_initHID empties the device list, after which port 0 no longer answers.
		assertTrue(cwmr.ws_initHID() >= 0);
		assertEquals(0, cwmr.ws_get_dev_usbcount());
		assertTrue(cwmr.ws_callDevice(0) < 0);
	}

	@Test
	public void deviceAnswersAndIsControlled() {
		String[] text = new String[1];
		int[] cpu = new int[1], mode = new int[1];
		double[] version = new double[1];
		assertTrue(cwmr.ws_openPort(5) >= 0);
		assertTrue(cwmr.ws_setNumber(5, 7) >= 0);
		assertEquals(7, cwmr.ws_callDevice(5));
		assertTrue(cwmr.ws_callDeviceE(5, text, cpu, version) >= 0);
		assertEquals("WSR-SIM", text[0].trim());
		assertTrue(cwmr.ws_beep(5) >= 0);
		assertTrue(cwmr.ws_beepex(5, 200) >= 0);
		assertTrue(cwmr.ws_get_dev_id(5, text) >= 0);
		String id = text[0].trim();
		// A second port reports a different device id.
		assertTrue(cwmr.ws_openPort(6) >= 0);
		cwmr.ws_get_dev_id(6, text);
		assertNotEquals(id, text[0].trim());
		// The default mode is kept apart from the current one: reset drops the current mode 3 back
		// to the default 2, and get_dev_info shows the number and the current mode.
		assertTrue(cwmr.ws_set_device_default_mode(5, 2) >= 0);
		assertTrue(cwmr.ws_set_device_mode(5, 3) >= 0);
		assertTrue(cwmr.ws_get_device_mode(5, mode) >= 0);
		assertEquals(3, mode[0]);
		assertTrue(cwmr.ws_get_dev_info(5, text) >= 0);
		assertTrue(text[0].trim(), text[0].contains("number 7") && text[0].contains("mode 3"));
		assertTrue(cwmr.ws_reset(5) >= 0);
		cwmr.ws_get_device_mode(5, mode);
		assertEquals(2, mode[0]);
		cwmr.ws_get_device_default_mode(5, mode);
		assertEquals(2, mode[0]);
	}

	@Test
	public void displayTakesTwoLinesOfSixteen() {
		byte[] hello = "HELLO".getBytes();
		assertTrue(cwmr.ws_openPort(7) >= 0);
		assertTrue(cwmr.ws_displayText(7, 1, hello.length, hello) >= 0);
		assertTrue(cwmr.ws_displayText(7, 2, hello.length, hello) < 0);
		assertTrue(cwmr.ws_displayText(7, 0, 17, new byte[17]) < 0);
		assertTrue(cwmr.ws_clearText(7) >= 0);
		assertTrue(cwmr.ws_displayText(15, 0, hello.length, hello) < 0);
	}

	@Test
	public void settingsAreKeptByKey() {
		int[] mode = new int[1];
		// MODE_TIMEOUT is set without a port, while the id mode is kept per port. Key 8 is
		// refused.
		assertTrue(cwmr.ws_set_mode(cwmr.MODE_TIMEOUT, 500) >= 0);
		assertTrue(cwmr.ws_get_mode(cwmr.MODE_TIMEOUT, mode) >= 0);
		assertEquals(500, mode[0]);
		assertTrue(cwmr.ws_set_mode(8, 1) < 0);
		assertTrue(cwmr.ws_openPort(9) >= 0);
		assertTrue(cwmr.ws_set_id_mode(9, 1) >= 0);
		assertTrue(cwmr.ws_get_id_mode(9, mode) >= 0);
		assertEquals(1, mode[0]);
	}

	@Test
	public void blockNumbersFollowTheS70Layout() {
		// Sectors below 32 hold 4 blocks, so sector 1's key block is 1*4+3 = 7. From 128 on,
		// sectors hold 16 blocks: sector 32's key block is 128+15 = 143, and sector 33 block 2 is
		// 144+2 = 146. Block 4 of a sector and sector 40 give -1.
		assertEquals(7, cwmr.ws_getKeyBlock(1));
		assertEquals(143, cwmr.ws_getKeyBlock(32));
		assertEquals(146, cwmr.ws_getBlock(33, 2));
		assertEquals(-1, cwmr.ws_getBlock(1, 4));
		assertEquals(-1, cwmr.ws_getKeyBlock(40));
	}

	@Test
	public void hexAndTextConvert() {
		byte[] out = new byte[8];
		// Lower-case hex is read, and "3aC5" becomes 0x3A 0xC5, leaving the other six bytes 0. The
		// reverse writes upper-case "3AC5" over bytes 0-3, so bytes 4-7 stay 0.
		cwmr.ws_strHexToChar("3aC5".getBytes(), 4, out);
		assertArrayEquals(new byte[] {0x3A, (byte) 0xC5, 0, 0, 0, 0, 0, 0}, out);
		cwmr.ws_charToStrHex(new byte[] {0x3A, (byte) 0xC5}, 2, out);
		assertEquals("3AC5\0\0\0\0", new String(out));
		// With a length, bytes are joined with no spaces. Without one, each byte prints as " XX "
		// and output stops at the first zero byte, so 0x11 never shows.
		assertEquals("3AC5", cwmr.toStringHex(new byte[] {0x3A, (byte) 0xC5, 0}, 2));
		assertEquals(" 3A  C5 ", cwmr.toStringHex(new byte[] {0x3A, (byte) 0xC5, 0, 0x11}));
		assertEquals(" 3A ", cwmr.toStringHex(new char[] {0x3A, 0}));
		WSR wsr = new WSR();
		// WSR.toString stops at the first zero byte. toStringHex puts the separator after every
		// byte, the last one included.
		wsr.toString("AB\0C".getBytes());
		assertEquals("AB", wsr.ret_string);
		wsr.toStringHex(new byte[] {0x12, (byte) 0xAB}, 2, ":");
		assertEquals("12:AB:", wsr.ret_string);
		wsr.toString(1234567.5);
		assertEquals("1234567.5", wsr.ret_string);
	}

	@Test
	public void versionsAreReported() {
		double[] version = new double[1], date = new double[1];
		cwmr.ws_getDLLInfo(version, date);
		assertEquals(1.0, version[0], 0);
		// The library date comes back as a yyyyMMdd number, which must parse and fall no later
		// than today. The JNI date is a fixed value.
		LocalDate built = LocalDate.parse(String.valueOf((long) date[0]), DateTimeFormatter.BASIC_ISO_DATE);
		assertFalse(built.isAfter(LocalDate.now()));
		assertTrue(cwmr.ws_getJniInfo(version, date) >= 0);
		assertEquals(20191008, date[0], 0);
	}
}
