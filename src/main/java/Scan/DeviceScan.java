/*
 * Runs the USB, Ethernet and serial scanners behind one shared instance. Each device added or
 * removed is passed on to the device collection, to registered change listeners and to an optional
 * blocking queue. Construction creates and registers the scanners, but nothing scans until start
 * stores the collection, starts each scanner thread and requests a first scan. Scanners report
 * back through deviceChangeEvent. shutdown asks each scanner to stop, then sends an add and a
 * remove of a dummy interface as an exit signal to listeners and the queue.
 */
package Scan;

import Elsano.QChangeHandler;
import Elsano.QChangeListener;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.InterfaceChangeEventData;
import dalmeMex.InterfaceChangeEventTypes;

import lanviTra.EthScanner;

import zalbeLix.SerialScanner;

import jalneLin.USBScanner;

import device.DeviceRefCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Gathers the USB, Ethernet and serial scanners and passes their device changes on to listeners, an
 * optional queue and the device collection.
 */
public class DeviceScan implements DeviceChangeListener {
	private final String appName;
	private static DeviceScan instance = null;
	private USBScanner usbScanner;
	private EthScanner ethScanner;
	private SerialScanner serialScanner;
	/**
	 * Stays null unless the two-argument start supplies a queue; after that, events are also added
	 * to it.
	 */
	private ArrayBlockingQueue<InterfaceChangeEventData> interfaceChangeQueue = null;
	/**
	 * Holds only the scanners that were actually created, so every loop over it skips the USB
	 * scanner when its constructor failed.
	 */
	private final List<DeviceScannerBase> scanners = new ArrayList<DeviceScannerBase>();
	private DeviceRefCollection deviceCollection;
	private QChangeHandler<InterfaceChangeEventData> changeHandler = new QChangeHandler<InterfaceChangeEventData>();

	public DeviceScan(String appName) {
		this.appName = appName;
		initialSetup();
	}

	private void initialSetup() {
		// Without a USB context the other scanners still run.
		try {
			// If this throws IOException, usbScanner stays null and is never added to the scanners
			// list.
			usbScanner = new USBScanner(appName);
			usbScanner.addListener(this);
			scanners.add(usbScanner);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ethScanner = new EthScanner(appName);
		ethScanner.addListener(this);
		scanners.add(ethScanner);

		serialScanner = new SerialScanner(appName);
		serialScanner.addListener(this);
		scanners.add(serialScanner);
	}

	/**
	 * Not synchronized. The appName from the first call wins, and later names are ignored.
	 */
	public static DeviceScan initialize(String appName) {
		if(instance == null) {
			instance = new DeviceScan(appName);
		}
		return instance;
	}

	public static DeviceScan getInstance() {
		// The assert only fires when assertions are enabled with -ea; otherwise this returns null
		// if initialize has not run.
		assert(instance != null);
		return instance;
	}

	private boolean hasStarted = false;
	/**
	 * Start the scanner.
	 */
	public boolean start(DeviceRefCollection deviceCollection) {
		// Is thread already running?
		if(!hasStarted) {
			// Get the device names collection
			hasStarted = true;
			// Stored before the scanner threads start, so their earliest events already reach the
			// collection.
			this.deviceCollection = deviceCollection;

			// Start the scans
			for(DeviceScannerBase dsb : scanners) {
				dsb.start();
			}
			// Requests an immediate scan from each scanner right after the threads start.
			refreshAll();
			// Success
			return true;
		}
		// Scan is already running - failure
		return false;
	}

	public void addListener(QChangeListener<InterfaceChangeEventData> cl) {
		changeHandler.addListener(cl);
	}
	public void removeListener(QChangeListener<InterfaceChangeEventData> cl) {
		changeHandler.removeListener(cl);
	}

	/**
	 * The queue is replaced even when a scan is already running, and in that case start's false
	 * result is dropped.
	 */
	public void start(ArrayBlockingQueue<InterfaceChangeEventData> interfaceChangeQueue, DeviceRefCollection deviceCollection) {
		this.interfaceChangeQueue = interfaceChangeQueue;
		start(deviceCollection);
	}

	public void refreshAll() {
		for(DeviceScannerBase dsb : scanners) {
			dsb.forceScan();
		}
	}

	public void shutdown() {
		for(DeviceScannerBase dsb : scanners) {
			dsb.shutdown();
		}
		// In the base class, shutdown only sets a flag, so scanner threads may not have exited
		// when the exit signal is sent.
		sendChangeEventExitMessage();
	}

	public void forceScan() {
		for(DeviceScannerBase dsb : scanners) {
			dsb.forceScan();
		}
	}

	public List<CommsInterfaceBase> getDeviceScanList(){
		List<CommsInterfaceBase> retval = new ArrayList<CommsInterfaceBase>();
		for(DeviceScannerBase dsb : scanners) {
			dsb.appendDevicesTo(retval);
		}
		return retval;
	}

	/**
	 * Returns true if at least one scanner is in the given state; for example, one PENDING scanner
	 * among three makes matchScanState(PENDING) true.
	 */
	public boolean matchScanState(DeviceScanState scanState){
		boolean retVal = false;
		for(DeviceScannerBase dsb : scanners){
			if(dsb.getScanState() == scanState){
				retVal = true;
			}
		}
		return retVal;
	}

	public void sendChangeEventExitMessage() {
		// The dummy flag keeps this interface out of the device collection, but the added and
		// removed events still reach listeners and the queue.
		CommsInterfaceBase dummyDevice = new CommsInterfaceBase(appName);
		dummyDevice.setDummy(true);
		addDeviceInterface(dummyDevice);
		removeDeviceInterface(dummyDevice);
	}

	@Override
	public void deviceChangeEvent(boolean wasAdded, CommsInterfaceBase deviceInterface) {
		if(wasAdded) {
			addDeviceInterface(deviceInterface);
		}
		else {
			removeDeviceInterface(deviceInterface);
		}
	}

	private void addDeviceInterface(CommsInterfaceBase deviceInterface) {

		// A dummy interface never enters the collection.
		if(deviceCollection != null && !deviceInterface.isDummy()) {
			deviceCollection.addDeviceEntry(deviceInterface);
		}
		InterfaceChangeEventData ed = new InterfaceChangeEventData(deviceInterface, InterfaceChangeEventTypes.InterfaceWasAdded);
		changeHandler.fire(ed);
		if(interfaceChangeQueue != null) {
			// add throws IllegalStateException when the bounded queue is full, whereas offer would
			// return false.
			interfaceChangeQueue.add(ed);
		}
	}

	private void removeDeviceInterface(CommsInterfaceBase deviceInterface) {
		if(deviceCollection != null && !deviceInterface.isDummy()) {
			deviceCollection.removeDeviceEntry(deviceInterface);
		}
		InterfaceChangeEventData ed = new InterfaceChangeEventData(deviceInterface, InterfaceChangeEventTypes.InterfaceWasRemoved);
		changeHandler.fire(ed);
		if(interfaceChangeQueue != null) {
			interfaceChangeQueue.add(ed);
		}
	}

	public boolean identify( String address ) {

		// Identifying a device by address is handed to the Ethernet scanner alone.
		if( ethScanner == null )
			return false;

		return ethScanner.identify( address) ;

	}

}
