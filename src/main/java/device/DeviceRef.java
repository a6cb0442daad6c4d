/*
 * Wraps one device, identified by its comms serial number, that can be reached over several comms
 * interfaces, and sends every IFCommsIO call to one preferred interface. The preferred interface
 * starts as the first interface given. It is re-chosen from a fixed type ranking when interfaces
 * are added, unless the type is locked, and always when the preferred one is removed. A
 * single-permit semaphore controls access: most wrapper calls take it with tryAcquire and skip the
 * call when it is busy. An optional background scan holds the same permit while it tests one
 * flagged interface per pass, removes any interface that fails, and reports each removal to the
 * shared change handler and queue.
 */
package device;

import Elsano.QChangeHandler;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.CommsInterfaceType;
import dalmeMex.IFCommsIO;

import lanviTra.IDNInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class DeviceRef implements IFCommsIO, Runnable {

	/**
	 * Counter shared by all instances; each basicInit takes the current value as idNo and then
	 * advances it, so ids run 0, 1, 2 in creation order.
	 */
	static int uniqueId = 0;
	/**
	 * Ranking used to choose the preferred interface, best first: with both SERIAL and ETHTCP
	 * present, ETHTCP wins because it comes earlier.
	 */
	static List<CommsInterfaceType> defaultCommsPriority = Arrays
			.asList(new CommsInterfaceType[] { CommsInterfaceType.USB, CommsInterfaceType.ETHTCP,
					CommsInterfaceType.ETHREST, CommsInterfaceType.ETHTELNET, CommsInterfaceType.SERIAL,
					CommsInterfaceType.CONTROLLER });
	/**
	 * Target of every IFCommsIO call made on this object; becomes null when getPriorityInterface
	 * finds no ranked interface.
	 */
	private CommsInterfaceBase preferredInterface = null;
	/**
	 * When true, addInterface leaves preferredInterface alone; removing the preferred interface
	 * still replaces it.
	 */
	private boolean lockInterfaceType = false;
	/**
	 * Per-type switch for the background scan, guarded by synchronizing on the map itself;
	 * basicInit sets every type to false, so nothing is tested until setDeviceInterfaceScanFlag
	 * turns a type on.
	 */
	private Map<CommsInterfaceType, Boolean> deviceInterfaceScanMap = new HashMap<CommsInterfaceType, Boolean>();
	int idNo;
	private DeviceBase device;
	/**
	 * Set when the device refuses an interface in addInterface; only setIsCommsConflict clears it.
	 */
	public volatile boolean isCommsConflict = false;
	private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;
	private QChangeHandler<DeviceChangeEventData> changeHandler;
	static String commsSeperator = "::";

	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue,
			QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase descriptor) {
		basicInit(deviceChangeQueue, changeHandler, descriptor);
	}

	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue,
			QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface, DeviceBase device) {
		basicInit(deviceChangeQueue, changeHandler, commsInterface);
		// Assigned after basicInit, which builds a fresh DeviceBase from the interface; the given
		// device replaces that one, while preferredInterface stays the given interface.
		this.device = device;
	}

	private void basicInit(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue,
			QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface) {
		// Filling in every enum constant keeps later lookups non-null, which the unboxing in
		// getDeviceInterfaceScanFlag and run depends on.
		for (CommsInterfaceType cit : CommsInterfaceType.values()) {
			deviceInterfaceScanMap.put(cit, false);
		}
		this.deviceChangeQueue = deviceChangeQueue;
		this.changeHandler = changeHandler;
		createDevice(commsInterface);
		idNo = uniqueId++;
	}

	/*
	 * start or stop the thread that checks the comms interfaces to see if they are
	 * still connected
	 */
	public void startDeviceInterfaceScan() {
		startScan();
	}

	public void stopDeviceInterfaceScan() {
		// Only raises the flag; the loop notices it within about 10 ms of its current delay, or
		// once the current test finishes, and clears it again on exit.
		setTerminate(true);
	}

	public boolean getDeviceInterfaceScanFlag(CommsInterfaceType cit) {
		synchronized (deviceInterfaceScanMap) {
			return deviceInterfaceScanMap.get(cit);
		}
	}

	public void setDeviceInterfaceScanFlag(CommsInterfaceType cit, boolean value) {
		synchronized (deviceInterfaceScanMap) {
			deviceInterfaceScanMap.put(cit, value);
		}
	}

	/**
	 * Holds distinct types only, so two interfaces of the same type appear as one entry.
	 */
	public EnumSet<CommsInterfaceType> getCommsInterfaces() {
		EnumSet<CommsInterfaceType> retVal = EnumSet.noneOf(CommsInterfaceType.class);

		for (CommsInterfaceBase ci : device.getCommsInterfaces()) {
			retVal.add(ci.getInterfaceType());
		}

		return retVal;
	}

	/**
	 * Picks the first interface of the requested type; returns false and keeps the current choice
	 * when the device has no interface of that type. It does not set the lock flag.
	 */
	public boolean setPreferredInterfaceType(CommsInterfaceType interfaceType) {
		boolean retVal = false;

		for (CommsInterfaceBase ci : device.getCommsInterfaces()) {
			if (ci.getInterfaceType() == interfaceType) {
				preferredInterface = ci;
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	public CommsInterfaceType getPreferredInterfaceType() {
		if (preferredInterface == null) {
			return null;
		} else {
			return preferredInterface.getInterfaceType();
		}
	}

	private String idNoToString() {
		return String.format("%03d", idNo);
	}

	/**
	 * Element 0 is the comms serial number, followed by one element per interface made of its
	 * text, "::" and its unique id; a device with two interfaces gives an array of three.
	 */
	public String[] asString() {
		int interfaceCount = device.getInterfaceCount();
		String[] retVal = new String[interfaceCount + 1];

		retVal[0] = device.getCommsSerialNo();
		for (int i = 0; i < interfaceCount; i++) {
			retVal[i + 1] = device.getInterface(i).getInterfaceAsString() + commsSeperator
					+ device.getInterface(i).getUniqueId();
		}
		return retVal;
	}

	public void createDevice(CommsInterfaceBase commsInterface) {
		// Replaces any existing DeviceBase, dropping the interfaces it held, and makes the given
		// interface preferred.
		device = new DeviceBase(commsInterface);
		preferredInterface = commsInterface;
	}

	public DeviceRef addInterface(CommsInterfaceBase commsInterface) {
		boolean result;
		// Locks on the DeviceBase object while it is modified.
		synchronized (device) {
			result = device.addInterface(commsInterface);
		}
		// A refused interface sets the conflict flag and returns null so the caller can tell. On
		// success the preferred interface is re-ranked unless locked, so a USB interface added
		// after a SERIAL one becomes preferred.
		if (result) {
			if (isLockInterfaceType() == false) {
				preferredInterface = getPriorityInterface();
			}
		} else {
			setIsCommsConflict(true);
			return null;
		}
		return this;
	}

	private List<CommsInterfaceType> getInterfacePriorityList() {
		return defaultCommsPriority;
	}

	/**
	 * The outer loop walks the ranking and the inner loop the device's interfaces; the first match
	 * at the highest rank ends both loops. Types missing from the ranking are never chosen, and
	 * null comes back when nothing matches.
	 */
	private CommsInterfaceBase getPriorityInterface() {
		CommsInterfaceBase retVal = null;

		for (CommsInterfaceType cit : getInterfacePriorityList()) {
			if (retVal != null) {
				break;
			}
			for (CommsInterfaceBase ci : device.getCommsInterfaces()) {
				if (ci.getInterfaceType() == cit) {
					retVal = ci;
					break;
				}
			}
		}
		return retVal;
	}

	public CommsInterfaceType getHighestAvailableInterfaceType() {
		// Ranks the current interfaces without changing preferredInterface, so the result can
		// differ from getPreferredInterfaceType when the type is locked.
		CommsInterfaceBase cib = getPriorityInterface();
		if (cib != null) {
			return cib.getInterfaceType();
		} else {
			return null;
		}
	}

	public void setIsCommsConflict(boolean value) {
		this.isCommsConflict = value;
	}

	public boolean isCommsConflict() {
		return isCommsConflict;
	}

	public String getUserSerialNumber() {
		return device.getUserSerialNumber();
	}

	public String getCommsSerialNumber() {
		return device.getCommsSerialNo();
	}

	public String[] getDetails() {
		int size = device.details.size();

		// An empty details map gives null rather than an empty array; each entry becomes "key:
		// value" in the map's iteration order.
		String[] retVal = (size > 0) ? new String[size] : null;

		int i = 0;
		for (String key : device.details.keySet()) {
			retVal[i++] = key + ": " + device.details.get(key);
		}
		return retVal;
	}

	public String[] getConflicts() {
		int size = device.detailsConflicts.size();

		// Same null-for-empty rule as getDetails.
		String[] retVal = (size > 0) ? new String[size] : null;

		int i = 0;
		for (String s : device.detailsConflicts) {
			retVal[i++] = s;
		}
		return retVal;
	}

	public boolean isLockInterfaceType() {
		return lockInterfaceType;
	}

	public void setLockInterfaceType(boolean lockInterfaceType) {
		this.lockInterfaceType = lockInterfaceType;
	}

	/**
	 * Sends the identification query through the preferred interface while taking the access lock,
	 * so the command is not sent if the lock is busy. The reply is merged into details and
	 * detailsConflicts only when there is no comms error and the response has more than two
	 * entries.
	 */
	public boolean enquire() {
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct("*idn?");

		executeCommand(cmd);

		if (cmd.commsError == false && cmd.response.size() > 2) {
			IDNInfo idnInfo = new IDNInfo(cmd.response);
			idnInfo.mergeIdnInfo(device.details, device.detailsConflicts);
			retVal = true;
		}
		return retVal;
	}

	private CommsInterfaceBase getOpenInterface() {
		return device.getOpenInterface();
	}

	/**
	 * Stop flag for the scan loop; volatile so that a value set from another thread is seen by
	 * run.
	 */
	private volatile boolean terminate = false;

	/**
	 * One fair permit shared by the wrapper calls and the scan loop. tryAcquire never waits, so
	 * when the device is busy, calls return false or null or do nothing instead of blocking.
	 */
	private final Semaphore deviceAccessLock = new Semaphore(1, true);

	public boolean isDeviceAccessLock() {
		return deviceAccessLock.availablePermits() == 0;
	}

	private boolean acquireDeviceAccessLock() {
		return deviceAccessLock.tryAcquire();
	}

	public void releaseDeviceAccessLock() {
		// Semaphore permits have no owner, so this call must only follow a successful acquire; an
		// extra release would let two holders in at once.
		deviceAccessLock.release();
	}

	public void shutDown() {
		setTerminate(true);
	}

	/**
	 * Created unstarted here; startScan replaces it with a fresh thread each time it starts a
	 * scan.
	 */
	private Thread thread = new Thread(this);

	private void startScan() {
		// A thread runs only once, so each start takes a new one; a scan still running is kept.
		if (thread.isAlive()) return;
		thread = new Thread(this);
		thread.setName("Device Scan " + device.getCommsSerialNo());
		thread.start();
	}

	private boolean delayMsTestTerminate(int period) {
		// Sleeps in 10 ms steps until the period ends or terminate is set, so a 300 ms wait ends
		// within about 10 ms of a stop request. It returns the flag so the caller can end the pass
		// at once.
		long endTime = System.currentTimeMillis() + period;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt is only printed and the wait goes on; only the terminate flag ends
				// it early.
				e.printStackTrace();
			}
		} while (!isTerminate() && (System.currentTimeMillis() < endTime));
		return isTerminate();
	}

	@Override
	public void run() {
		// Round-robin position over the device's interfaces, kept across passes so that each pass
		// tests at most one interface.
		int interfaceIdx = 0;
		CommsInterfaceBase interfaceToScan = null;
		// One command object is reused for every test; its response fields are cleared before each
		// send.
		CmdStruct testCmd = new CmdStruct("*Serial?");

		/*
		 * Skip while an interface is open or the device lock is held; otherwise test
		 * the next interface in turn and remove it if the test command fails.
		 */
		while (!isTerminate()) {

			if (delayMsTestTerminate(300)) {
				// delay time waiting for thread terminate
				continue;
			}

			// An open interface means the device is in use, so the pass is skipped.
			if (getOpenInterface() != null) {
				continue;
			}

			// test for device and enquire if not in use
			if (deviceAccessLock.tryAcquire() == false) {
				continue;
			}

			try {
				// A null from getInterface resets the round to index 0 for the next pass without
				// testing anything in this one.
				interfaceToScan = device.getInterface(interfaceIdx++);

				if (interfaceToScan == null) {
					interfaceIdx = 0;
				} else {
					boolean scanrequired;
					synchronized (deviceInterfaceScanMap) {
						scanrequired = deviceInterfaceScanMap.get(interfaceToScan.getInterfaceType());
					}
					if (scanrequired) {
						testCmd.clearResponseFields();
						// externalLock is true because this loop already holds the permit; a
						// second tryAcquire would fail and the test would never be sent.
						executeCommand(interfaceToScan, testCmd, true);
						if (testCmd.commsError) {
							// The failed interface is closed before removal so that it is not left
							// open after it leaves the device.
							close(interfaceToScan);
							testCmd.clearResponseFields();
							removeInterface(interfaceToScan);
						}
					}
				}
			} finally {
				// Released in finally so that an exception during a test does not leave the permit
				// taken and block every later call.
				releaseDeviceAccessLock();
			}
		}

		// Cleared on exit so that a later startDeviceInterfaceScan can run the loop again.
		this.setTerminate(false);
	}

	void removeInterface(CommsInterfaceBase interfaceToScan) {
		this.device.removeInterface(interfaceToScan);
		// A removed preferred interface gives way to the highest ranked one left.
		if (preferredInterface == interfaceToScan) {
			preferredInterface = getPriorityInterface();
		}
		// The removal reaches listeners through the handler and, when a queue was given, the queue
		// as well; ArrayBlockingQueue.add throws if the queue is full.
		DeviceChangeEventData ed = new DeviceChangeEventData(this, interfaceToScan,
				DeviceChangeEventTypes.InterfaceWasRemoved);
		this.changeHandler.fire(ed);
		if (this.deviceChangeQueue != null) {
			this.deviceChangeQueue.add(ed);
		}
	}

	/*
	 * Per-interface implementations of the comms calls; some of them take the
	 * device access lock for the duration of the call.
	 */

	private boolean open(CommsInterfaceBase commsInterface) {
		boolean retVal = false;
		if (acquireDeviceAccessLock()) {
			try {
				retVal = commsInterface.open();
			} finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	private boolean close(CommsInterfaceBase commsInterface) {
		// close, forceClose, forceLockFlag, executeBinaryCommand, executeBulkDataCommand and
		// enterBootMode call straight through without taking the access lock.
		return commsInterface.close();
	}

	private boolean writeData(CommsInterfaceBase commsInterface, byte[] data) {
		boolean retVal = false;
		if (acquireDeviceAccessLock()) {
			try {
				retVal = commsInterface.writeData(data);
			} finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	private byte[] readData(CommsInterfaceBase commsInterface) {
		byte[] retVal = null;
		if (acquireDeviceAccessLock()) {
			try {
				retVal = commsInterface.readData();
			} finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	private void holdOpen(CommsInterfaceBase commsInterface) {
		if (acquireDeviceAccessLock()) {
			try {
				commsInterface.holdOpen();
			} finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void forceClose(CommsInterfaceBase commsInterface) {
		commsInterface.forceClose();
	}

	private void lockDevice(CommsInterfaceBase commsInterface) {
		if (acquireDeviceAccessLock()) {
			try {
				commsInterface.lockDevice();
			} finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void unlockDevice(CommsInterfaceBase commsInterface) {
		if (acquireDeviceAccessLock()) {
			try {
				commsInterface.unlockDevice();
			} finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void forceLockFlag(CommsInterfaceBase commsInterface, boolean value) {
		commsInterface.forceLockFlag(value);
	}

	private void executeCommand(CommsInterfaceBase commsInterface, CmdStruct cmd, boolean externalLock) {
		// true means the caller already holds the permit; false takes it here and skips the
		// command when it is busy.
		if (externalLock) {
			commsInterface.executeCommand(cmd);
		} else {
			if (acquireDeviceAccessLock()) {
				try {
					commsInterface.executeCommand(cmd);
				} finally {
					releaseDeviceAccessLock();
				}
			}
		}
	}

	private void executeBinaryCommand(CommsInterfaceBase commsInterface, CmdStruct cmd) {
		commsInterface.executeBinaryCommand(cmd);
	}

	private void executeBulkDataCommand(CommsInterfaceBase commsInterface, CmdStruct cmd) {
		commsInterface.executeBulkDataCommand(cmd);
	}

	private boolean enterBootMode(CommsInterfaceBase commsInterface) {
		return commsInterface.enterBootMode();
	}

	@Override
	public boolean isOpen() {
		// Counts any open interface of the device, not only the preferred one.
		return getOpenInterface() != null;
	}

	@Override
	public boolean open() {
		// Each IFCommsIO method from here on forwards to whatever preferredInterface is at call
		// time, so a re-ranking between two calls can switch interfaces in the middle of a
		// sequence.
		return open(preferredInterface);
	}

	@Override
	public boolean close() {
		return close(preferredInterface);
	}

	@Override
	public boolean writeData(byte[] data) {
		return writeData(preferredInterface, data);
	}

	@Override
	public byte[] readData() {
		return readData(preferredInterface);
	}

	@Override
	public void holdOpen() {
		holdOpen(preferredInterface);
	}

	@Override
	public void forceClose() {
		forceClose(preferredInterface);
	}

	@Override
	public void lockDevice() {
		lockDevice(preferredInterface);
	}

	@Override
	public void unlockDevice() {
		unlockDevice(preferredInterface);
	}

	@Override
	public void forceLockFlag(boolean value) {
		forceLockFlag(preferredInterface, value);
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		executeCommand(preferredInterface, cmd, false);
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		executeBinaryCommand(preferredInterface, cmd);
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		executeBulkDataCommand(preferredInterface, cmd);
	}

	@Override
	public boolean enterBootMode() {
		return enterBootMode(preferredInterface);
	}

	private boolean isTerminate() {
		return terminate;
	}

	private void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}

}
