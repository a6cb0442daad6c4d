/*
 * Starts the USB scanner with no device attached and lets it run. It then checks that the scanner
 * is still scanning, reports nothing, stops within three seconds and logged nothing at warning
 * level or above.
 */
package Scan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ElsanoLogging.ElsanoLogger;

import jalneLin.USBScanner;

import org.junit.jupiter.api.Test;

/** Job: with no USB tester attached the USB scanner runs, finds none and logs no error. */
class UsbScannerTest {

	@Test
	void usbScannerRunsAndFindsNone() throws Exception {
		List<LogRecord> warnings = new ArrayList<>();
		// The handler on the base logger collects every record at WARNING or higher, so the last
		// assertion fails on any such log during the run.
		ElsanoLogger.getBaselogger().addHandler(new Handler() {
			@Override public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) warnings.add(r); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		List<Object> events = new ArrayList<>();
		USBScanner usb = new USBScanner("UsbScannerTest");
		usb.addListener((added, iface) -> events.add(iface));
		usb.start();
		Thread.sleep(1500);
		assertTrue(usb.thread.isAlive(), "scanning");
		assertEquals(DeviceScanState.NA, usb.getScanState());
		assertTrue(usb.getDetectedDevicesList().isEmpty());
		assertTrue(events.isEmpty());
		usb.shutdown();
		usb.thread.join(3000);
		assertFalse(usb.thread.isAlive());
		assertTrue(warnings.isEmpty(), warnings.toString());
	}
}
