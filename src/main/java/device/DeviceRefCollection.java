/*
 * Keeps one DeviceRef per comms serial number and routes discovered or lost interfaces to it.
 * addDeviceEntry either creates a DeviceRef or adds the interface to the matching one.
 * removeDeviceEntry removes the interface and drops the DeviceRef once it has no interface left.
 * Each add is fired to one QChangeHandler and, if a queue was supplied, put on that queue;
 * DeviceRefs are built with the same handler and queue, so their own removals reach the same
 * listeners. After shutDown, addDeviceEntry ignores new interfaces.
 */
package device;

import Elsano.QChangeHandler;
import Elsano.QChangeListener;

import dalmeMex.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class DeviceRefCollection {

	private final List<DeviceRef> list = new ArrayList<DeviceRef>();
	private final Semaphore collectionAccessLock = new Semaphore(1, true);

	/**
	 * May be null; events then go only to the listeners.
	 */
	private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue = null;

	private QChangeHandler<DeviceChangeEventData> changeHandler = new QChangeHandler<>();

	public DeviceRefCollection(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue) {
		this.deviceChangeQueue = deviceChangeQueue;
	}

	public List<DeviceRef> getList() {
		// The live list is returned, not a copy, so it is shared with the methods here that lock
		// on it.
		return list;
	}

	/*
	 * Change Listener
	 */
	public void addListener(QChangeListener<DeviceChangeEventData> cl) {
		changeHandler.addListener(cl);
	}

	public void removeListener(QChangeListener<DeviceChangeEventData> cl) {
		changeHandler.removeListener(cl);
	}

	public DeviceRef getDeviceByCommsSerialNo(String sNo) {
		DeviceRef retVal = null;
		// Locking on the list is reentrant, so addDeviceEntry and removeDeviceEntry can call this
		// while they already hold the lock.
		synchronized (this.list) {
			for (DeviceRef dr : this.list) {
				String dSNo = dr.getCommsSerialNumber();
				if (dSNo.equals(sNo)) {
					retVal = dr;
					break;
				}
			}
			return retVal;
		}
	}

	public void addDeviceEntry(CommsInterfaceBase commsInterface) {

		// Ignored once shutDown has started, and for a null interface.
		if (this.shuttingDown || commsInterface == null) {
			return;
		}

		// Lookup and insert run under one lock so that two interfaces with the same serial number
		// cannot both create a DeviceRef.
		synchronized (this.list) {
			DeviceRef dr = null;

			String sNo = commsInterface.getCommsSerialNo();

			dr = this.getDeviceByCommsSerialNo(sNo);

			if (dr == null) {
				this.addNewDevice(commsInterface);
			} else {
				this.addInterfaceToExisting(commsInterface, dr);
			}
		}
	}

	public void addInterfaceToExisting(CommsInterfaceBase commsInterface, DeviceRef dr) {

		// The add event is sent even when addInterface returned null because of a conflict.
		dr.addInterface(commsInterface);

		DeviceChangeEventData ed = new DeviceChangeEventData(dr, commsInterface, DeviceChangeEventTypes.InterfaceWasAdded);
		this.changeHandler.fire(ed);

		if (this.deviceChangeQueue != null) {
			this.deviceChangeQueue.add(ed);
		}
	}

	public void addNewDevice(CommsInterfaceBase commsInterface) {

		// Not locked itself; addDeviceEntry calls it with the list locked. The new DeviceRef's
		// scan is not started here.
		DeviceRef dr = new DeviceRef(this.deviceChangeQueue, this.changeHandler, commsInterface);

		this.list.add(dr);

		DeviceChangeEventData ed = new DeviceChangeEventData(dr, commsInterface, DeviceChangeEventTypes.DeviceWasAdded);
		this.changeHandler.fire(ed);

		if (this.deviceChangeQueue != null) {
			this.deviceChangeQueue.add(ed);
		}
	}

	/**
	 * Removes the interface from its device, and the device once it has no interface left; the
	 * removal goes to the listeners and the queue.
	 */
	public synchronized void removeDeviceEntry(CommsInterfaceBase commsDescriptor) {
		synchronized (this.list) {
			DeviceRef dr = this.getDeviceByCommsSerialNo(commsDescriptor.getCommsSerialNo());
			if (dr == null) {
				return;
			}
			dr.removeInterface(commsDescriptor);
			// A DeviceRef with no interfaces left is dropped and its scan is told to stop.
			if (dr.getCommsInterfaces().isEmpty()) {
				this.list.remove(dr);
				dr.shutDown();
			}
		}
	}

	public synchronized void addDeviceEntryFromLocatorResults() {

	}

	private volatile boolean shuttingDown = false;

	public void shutDown() {

		this.shuttingDown = true;

		// An exception from one DeviceRef is swallowed so that the rest are still shut down before
		// the list is cleared.
		for (DeviceRef dr : this.list) {
			try {
				dr.shutDown();
			} catch (Exception e) {
				// do nothing
			}
		}
		this.list.clear();
	}
}
