package Scan;

import dalmeMex.DalmeMexBase;

/**
 * Told by a scanner when it finds or loses an interface.
 */
public interface DeviceChangeListener {
	void deviceChangeEvent(boolean wasAdded, DalmeMexBase deviceInterface);
}
