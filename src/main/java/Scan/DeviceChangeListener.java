package Scan;

import dalmeMex.CommsInterfaceBase;

/**
 * Told by a scanner when it finds or loses an interface.
 */
public interface DeviceChangeListener {
	void deviceChangeEvent(boolean wasAdded, CommsInterfaceBase deviceInterface);
}
