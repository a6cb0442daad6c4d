package device;

import dalmeMex.DalmeMexBase;

/**
 * One change of the device collection: the device, the interface concerned and what happened.
 */
public class DeviceChangeEventData {

	public final DeviceRef deviceRef;
	public final DalmeMexBase deviceInterface;
	public final DeviceChangeEventTypes eventType;

	public DeviceChangeEventData(DeviceRef deviceRef, DalmeMexBase deviceInterface, DeviceChangeEventTypes eventType) {
		this.deviceRef = deviceRef;
		this.deviceInterface = deviceInterface;
		this.eventType = eventType;
	}
}
