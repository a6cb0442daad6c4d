package Scan;

import dalmeMex.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the base class for device scanners. 
 * It consists of a concurrent queue, which will be populated
 * by detected devices, and managed by the inheriting class.
 */
public class DeviceScannerBase implements Runnable {
	protected final String appName;
	protected volatile boolean terminate = false;
	private volatile boolean continuousScan = false; 
	protected volatile boolean doScanFlag = false;
	protected volatile boolean scanRunning = false;
	/**
	 * Poll interval in milliseconds, 100 by default; atomic so other threads may change it while
	 * the thread runs.
	 */
	private AtomicInteger scanSleepTimeMS = new AtomicInteger(100);
	private volatile DeviceScanState scanState = DeviceScanState.PENDING;
	private List<DeviceChangeListener> listeners = new ArrayList<DeviceChangeListener>();

	/**
	 * The list of detected devices, held in a thread safe queue.
	 */
	protected ConcurrentLinkedQueue<CommsInterfaceBase> detectedDevicesList = new ConcurrentLinkedQueue<CommsInterfaceBase>();

	/**
	 * This is the thread which runs the scanning. It is created
	 * with the scanner and started by start().
	 */
	protected Thread thread = new Thread(this);

	public DeviceScannerBase(String name, String appName) {
		this.appName = appName;
		// Set the thread name, for easy identification
		thread.setName(name);
	}

	protected void start() {
		// Start the background polling thread
		thread.start();
	}


	/**
	 * Only sets the flag; the subclass loop in doScan has to check terminate to actually stop.
	 */
	public void shutdown() {
		// Set the terminate state to true
		this.terminate = true;
	}

	@Override
	public void run() {
		//Thread Entry
		doScan();
	}

	/**
	 * Get a reference to the list of currently active devices.
	 * @return - Concurrent queue of devices
	 */
	public ConcurrentLinkedQueue<CommsInterfaceBase> getDetectedDevicesList(){
		return this.detectedDevicesList;
	}

	/**
	 * Gets the sleep time between scans
	 * @return - ScanSleepTime
	 */
	protected int getScanSleepTime() {
		return scanSleepTimeMS.get();
	}

	/**
	 * Sets the sleep time between scans
	 */
	protected void setScanSleepTime(int sleepTimeMS) {
		this.scanSleepTimeMS.set(sleepTimeMS);
	}

	/**
	 * Method that the thread will execute.
	 * This will be managed by the inheriting class.
	 */
	protected void doScan() {
	}

	/**
	 * Requests a scan; implemented by the inheriting class.
	 */
	public void forceScan() {
	}

	/**
	 * -1 is the base value, overridden by scanners that have a timeout.
	 */
	public int getScanTimeout() {
		return -1;
	}

	/**
	 * Adds the interface to the device list stored by the base class.
	 */
	public void addToDeviceList(CommsInterfaceBase cib) {
		this.detectedDevicesList.add(cib);
		notifyAddDevice(cib);
	}

	private void notifyAddDevice(CommsInterfaceBase cib) {
		for(DeviceChangeListener dcl : listeners) {
			dcl.deviceChangeEvent(true, cib);
		}
	}

	/**
	 * Remove the interface from the list stored by the base class.
	 */
	public void removeFromDeviceList(CommsInterfaceBase cib) {
		this.detectedDevicesList.remove(cib);
		notifyRemoveDevice(cib);
	}

	private void notifyRemoveDevice(CommsInterfaceBase cib) {
		for(DeviceChangeListener dcl : listeners) {
			// Listeners are called on the scanning thread that made the change.
			dcl.deviceChangeEvent(false, cib);
		}
	}

	/**
	 * Get extra information for newly detected interface.
	 */
	protected void getInterfaceInformation(CommsInterfaceBase ciBase) {

	}

	/**
	 * Copies a snapshot of the concurrent queue into the given list, adding to whatever it already
	 * holds.
	 */
	public void appendDevicesTo(List<CommsInterfaceBase> cib) {
		cib.addAll(getDetectedDevicesList());
	}

	public DeviceScanState getScanState() {
		return this.scanState;
	}

	public void setScanState(DeviceScanState scanState){
		this.scanState = scanState;
	}

	/**
	 * The listener list is not thread safe, so listeners must be added before the scan thread
	 * starts.
	 */
	public void addListener(DeviceChangeListener listener) {
		listeners .add(listener);
	}

	protected boolean isContinuousScan() {
		return continuousScan;
	}

	protected void setContinuousScan(boolean continuousScan) {
		this.continuousScan = continuousScan;
	}

}
