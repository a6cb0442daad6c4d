/*
 * Three rules of comms interfaces: features chosen for a serial number by interface type and
 * range, the interface a device prefers as interfaces are added and removed, and a command on a
 * serial port that cannot open.
 */
package dalmeMex;

import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import device.DeviceRef;
import device.DeviceRefCollection;

import zalbeLix.SerialInterface;

import org.junit.jupiter.api.Test;

/** Rules of a device's comms interfaces: features by serial range, the preferred one, a failed open. */
class CommsInterfaceTest {

	@Test
	void serialRangeFeaturesApplyToAnUpperCaseSerial() {
		DeviceFeaturesData data = new DeviceFeaturesData();
		data.debug();
		// Feature data lives in static fields, so the test installs debug data here and clears
		// deviceFeaturesData in finally so later tests do not inherit it.
		DeviceInterfaceFeatures.deviceFeaturesData = data;
		DeviceInterfaceFeatures.defaultSettings = new DeviceInterfaceData();
		try {
			DeviceInterfaceFeatures features = new DeviceInterfaceFeatures("CommsInterfaceTest");
			features.setFeaturesByDeviceType("QTL1079-02-005", CommsInterfaceType.USB);
			// canProgram being false is what tells the range entry named in the message apart from
			// the default USB entry.
			assertFalse(features.getMyFeatures().canProgram, "USB::qtl1079-01 applies, not USB::default");
		} finally {
			DeviceInterfaceFeatures.deviceFeaturesData = null;
		}
	}

	@Test
	void removingThePreferredInterfaceFallsBackToTheNextOne() {
		CommsInterfaceBase tcp = new CommsInterfaceBase(CommsInterfaceType.ETHTCP, "CommsInterfaceTest") {};
		CommsInterfaceBase serial = new CommsInterfaceBase(CommsInterfaceType.SERIAL, "CommsInterfaceTest") {};
		// Both interfaces report the same serial number, so the collection is expected to group
		// them under one DeviceRef, read back as the first list entry.
		tcp.setCommsSerialNo("QTL2250-01-042");
		serial.setCommsSerialNo("QTL2250-01-042");
		DeviceRefCollection devices = new DeviceRefCollection(null);
		devices.addDeviceEntry(serial);
		devices.addDeviceEntry(tcp);
		DeviceRef device = devices.getList().get(0);
		// TCP is preferred even though it was added after serial, so preference does not follow
		// the order of adding.
		assertEquals(CommsInterfaceType.ETHTCP, device.getPreferredInterfaceType());
		devices.removeDeviceEntry(tcp);
		assertEquals(CommsInterfaceType.SERIAL, device.getPreferredInterfaceType());
	}

	@Test
	void commandOnASerialPortThatWillNotOpenIsACommsError() {
		CmdStruct cmd = new CmdStruct("*IDN?");
		// /dev/null is not a serial port, so opening fails; executeCommand reports this through
		// commsError rather than throwing.
		new SerialInterface(SerialPort.getCommPort("/dev/null"), "CommsInterfaceTest").executeCommand(cmd);
		assertTrue(cmd.commsError);
	}
}
