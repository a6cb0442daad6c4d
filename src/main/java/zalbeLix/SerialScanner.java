/*
 * Finds serial devices by polling the system port list and running one probe task per port on a
 * cached thread pool. On each pass, doScan calls _scan, which starts a SerialPortScan for each
 * newly seen descriptive port name and stops the tasks for ports that have disappeared. Each task
 * sets its port to 19200 baud with 8 data bits, one stop bit and no parity, opens it and sends
 * "*Serial?". When the reply carries a serial number, the task adds its interface to
 * scannedDevices; otherwise it removes it. Every change to that list, made under listAccess, is
 * diffed against prevScannedDevices and passed on to addToDeviceList and removeFromDeviceList.
 */
package zalbeLix;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SerialScanner extends DeviceScannerBase {

	private int timeout = 300;
	
	/**
	 * The line settings applied to every port before it is probed: 19200 baud, 8 data bits, one
	 * stop bit, no parity and no flow control.
	 */
	PortSettings elsanoDefault = new PortSettings(19200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY, SerialPort.FLOW_CONTROL_DISABLED);
	
	public SerialScanner(String appName) {
		super("SerialScanner", appName);
		setScanState(DeviceScanState.NA);
		
		setScanSleepTime(200); // limits how often the ports are scanned.
		
		this.setContinuousScan(true);
	}
	
	
	

	@Override
	protected void doScan() {
		// Repeats _scan with a pause after each pass until terminate is set or continuous scanning
		// is turned off; an interrupt during the pause is printed and the loop goes on.
		scanRunning = true;
		do {
			try {
				_scan();
				if (getScanSleepTime() > 0) {
					Thread.sleep(getScanSleepTime());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!terminate && isContinuousScan());
		scanRunning = false;
	}
	

	@Override
	public void forceScan() {
		
	}
	
	ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Flags every port task to stop, then waits up to one second for the pool; each task checks
	 * its flag only between passes, so a probe already running finishes first.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		for (String key : portScanners.keySet()) {
			portScanners.get(key).terminate();
		}
		
		executor.shutdown();
		try {
			executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A snapshot of the five line parameters of a port.
	 */
	class PortSettings {
		
		int baudRate;
		int numDataBits;
		int numStopBits;
		int parity;
		int flowControl;

		public PortSettings(int baudRate, int numDataBits, int numStopBits, int parity, int flowControl) {
			storeSettings(baudRate, numDataBits, numStopBits, parity, flowControl);
		}

		private void storeSettings(int baudRate, int numDataBits, int numStopBits, int parity, int flowControl) {
			this.baudRate = baudRate;
			this.numDataBits = numDataBits;
			this.numStopBits = numStopBits;
			this.parity = parity;
			this.flowControl = flowControl;
		}
		
		public PortSettings(SerialPort port) {
			storeSettings(port.getBaudRate(),port.getNumDataBits(), port.getNumStopBits(), port.getParity(), port.getFlowControlSettings());
		}
		
		/**
		 * Writes only the parameters that differ, so a port that already matches is not
		 * reconfigured.
		 */
		public void applySettingsTo(SerialPort port) {
			if (port.getBaudRate() != baudRate) {
				port.setBaudRate(baudRate);
			}
			if (port.getNumDataBits() != numDataBits) {
				port.setNumDataBits(numDataBits);
			}
			if (port.getNumStopBits() != numStopBits) {
				port.setNumStopBits(numStopBits);
			}
			if (port.getParity() != parity) {
				port.setParity(parity);
			}
			if (port.getFlowControlSettings() != flowControl) {
				port.setFlowControl(flowControl);
			}
		}
		
	}

	/**
	 * Interfaces whose last probe succeeded; prevScannedDevices holds those already reported to
	 * the device list.
	 */
	private List<SerialInterface> scannedDevices = new ArrayList<>();
	private List<SerialInterface> prevScannedDevices = new ArrayList<>();

	/**
	 * Fair lock that guards both device lists in addScannedDevice, removeScannedDevice and
	 * lockingScannedDeviceListChange.
	 */
	public final Semaphore listAccess = new Semaphore(1, true);

	class SerialPortScan implements Runnable {

		/**
		 * Minimum time since lastRXTime before a probe is sent, so the probe waits this long after
		 * the port is opened.
		 */
		private int commandDwellTimeMs = 500;
		private final SerialPort port;
		private final String name;
		private volatile boolean terminate = false;
		private PortSettings saveSettings;
		private SerialInterface cis;
		
		public volatile boolean isStopped = false;
		
		public SerialPortScan(SerialPort port) {
			name = port.getDescriptivePortName();
			this.port = port; 
			
			//Save the existing settings.
			saveSettings = new PortSettings(port.getBaudRate(), port.getNumDataBits(), port.getNumStopBits(), port.getParity(), port.getFlowControlSettings());
			
			//Change the settings to the default (19200 baud rate, 8 data bits, etc).
			elsanoDefault.applySettingsTo(port);
			
			// One interface per task, reused on every pass, so add and remove always compare the
			// same object.
			cis = new SerialInterface(port,appName);
		}
		
		public void terminate() {
			this.terminate = true;
		}
		
		private void scanDelay() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			Thread.currentThread().setName(name);
			do {
				// While a device holds this interface, probing pauses and the port is left alone.
				if (cis.isAssignedToDevice()) {
					scanDelay();
				} else {
					
					// Opening uses a pass of its own; because open resets lastRXTime, later passes
					// wait out the dwell time before probing.
					if (!cis.isOpen) {
						cis.open();
					} else if (cis.timeSinceLastCommandMs() < commandDwellTimeMs){
						//Wait to let this sort itself out.
						scanDelay();
					} else {
						
						boolean goodDevice = false;
						CmdStruct cmdSerial = new CmdStruct("*Serial?");
						cis.executeCommand(cmdSerial);
						
						// A good echo means the first reply line repeated the command, compared
						// without regard to case.
						boolean goodRead = (cmdSerial.response.size() > 0);
						boolean goodEcho = cmdSerial.probableEcho != null && cmdSerial.probableEcho.toLowerCase().startsWith("*serial?");
						
						//We got a good response, but no echo, assume its a stale echo from before, force another command through.
						if (goodRead && !goodEcho) {
							
							// A follow-up command; a reply of exactly two lines starting with "ok"
							// is taken as proof that the link echoes.
							CmdStruct cmdConf = new CmdStruct("conf term user");
							cis.executeCommand(cmdConf);
							
							if (cmdConf.response.size() == 2 && cmdConf.response.get(0).toLowerCase().startsWith("ok")) {
								//We got a good response from the second command, kinda implies the first echo should have been there.
								goodEcho = true;							
							}							
						}
						
						if (goodRead && goodEcho) {						
										
							// The reply must be exactly two lines because doTextIO stores the ">"
							// prompt too, e.g. "12345" then ">"; a first line starting with "fail"
							// is rejected.
							if (cmdSerial.response.size() == 2) {
								String sNo = cmdSerial.response.get(0);
								
				      		    if (!sNo.toLowerCase().startsWith("fail")) {
									
									cis.setCommsSerialNo(sNo);
									goodDevice = true;
								} 
							}
						} 
						
						// A good device is closed so the port is free; if no device takes it,
						// later passes reopen and probe it again.
						if (goodDevice) {
							cis.close();
							addScannedDevice(cis);
						} else {				
							removeScannedDevice(cis);
						}
					}
				}
					
			} while (!terminate && isContinuousScan());
			
			// The port is closed on exit, but the interface leaves the list only when the task was
			// terminated, not when continuous scanning stopped.
			cis.close();
			if (terminate) {
				removeScannedDevice(cis);
			}
			
			isStopped = true;
		}
	}
	
	/**
	 * Adds the interface once and publishes the change while still holding the lock.
	 */
	private void addScannedDevice(SerialInterface cis) {
		try {
			listAccess.acquire();
			try {
				if (!scannedDevices.contains(cis)) {
					scannedDevices.add(cis);
					scannedDeviceListChange();
				}
			} finally {
				listAccess.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	private void removeScannedDevice(SerialInterface cis) {
		try {
			listAccess.acquire();
			try {
				if (scannedDevices.contains(cis)) {
					scannedDevices.remove(cis);
					scannedDeviceListChange();		
				}		
			} finally {
				listAccess.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keyed by descriptive port name, which is also how _scan spots new and vanished ports.
	 */
	private Map<String, SerialPortScan> portScanners = new HashMap<>();
	
	private void _scan() {
		SerialPort[] ports = SerialPort.getCommPorts();
		for (SerialPort port : ports) {
			String portId = port.getDescriptivePortName();
			if (!portScanners.containsKey(portId)) {
				 SerialPortScan sps = new SerialPortScan(port);
				 portScanners.put(portId, sps);
				 executor.submit(sps);
			}
		}
		
		// Stale keys are gathered first and removed afterwards, so the map is never changed while
		// its key set is being walked.
		List<String> portKeys = new ArrayList<>();
		for (String key : portScanners.keySet()) {
			boolean foundInPorts = false;
			for (SerialPort port : ports) {
				String portId = port.getDescriptivePortName();
				if (key.equals(portId)) {	
					foundInPorts = true;
					break;
				}
			}
			if (!foundInPorts) {
				portKeys.add(key);
			}
		}
		
		for (String key : portKeys) {		
			// Terminating only sets a flag; the task ends after its current pass, and a port that
			// reappears later gets a new task.
			portScanners.get(key).terminate();
			portScanners.remove(key);
		}
	}
	
	private void lockingScannedDeviceListChange() {
		try {
			listAccess.acquire();
			try {
				scannedDeviceListChange();
			} finally {
				listAccess.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The caller must hold listAccess. For example, with scanned [A, B] and previous [B, C], A is
	 * added and C is removed, leaving previous as [B, A].
	 */
	private void scannedDeviceListChange() {
		List<SerialInterface> newDevices = new ArrayList<>();
		List<SerialInterface> removedDevices = new ArrayList<>();
		

		if (!scannedDevices.isEmpty()) {
			for (SerialInterface cis : scannedDevices) {
				if (!prevScannedDevices.contains(cis)) {
					newDevices.add(cis);
				}			
			}
		}
		if (!prevScannedDevices.isEmpty()) {
			for (SerialInterface cis : prevScannedDevices) {
				if (!scannedDevices.contains(cis)) {
					removedDevices.add(cis);
				}
			}
		}
		
		for (SerialInterface cis : newDevices) {
			 prevScannedDevices.add(cis);
			 addToDeviceList(cis);
		}
		for (SerialInterface cis : removedDevices) {
			 prevScannedDevices.remove(cis);
			 removeFromDeviceList(cis);
		}
		
	}

}
