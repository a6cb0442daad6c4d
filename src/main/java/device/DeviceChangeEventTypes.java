package device;

/**
 * Kinds of device change, carried by DeviceChangeEventData.
 */
public enum DeviceChangeEventTypes {
	DeviceWasAdded,
	InterfaceWasAdded,
	InterfaceWasRemoved
}
