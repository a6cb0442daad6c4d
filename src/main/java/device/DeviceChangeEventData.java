package device;

import dalmeMex.CommsInterfaceBase;

/**
 * One change of the device collection: the device, the interface concerned and what happened.
 */
public class DeviceChangeEventData {

	public final DeviceRef deviceRef;
	public final CommsInterfaceBase deviceInterface;
	public final DeviceChangeEventTypes eventType;

	public DeviceChangeEventData(DeviceRef deviceRef, CommsInterfaceBase deviceInterface, DeviceChangeEventTypes eventType) {
		this.deviceRef = deviceRef;
		this.deviceInterface = deviceInterface;
		this.eventType = eventType;
	}
}
