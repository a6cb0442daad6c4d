package jalneLin;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;

public class USBScanner extends DeviceScannerBase{

	private static Context USBcontext;

	/**
	 * Timeout reported to the base scanner, in milliseconds.
	 */
	private int scannerTimeoutMs = 1000;	//1 seconds

	public USBScanner(String appName) throws IOException{
		super("USBScanner",appName);
		this.setScanState(DeviceScanState.NA);
		this.setScanSleepTime(300);
		this.setContinuousScan(true);

		// One static context is shared by all scanner instances; creating a new scanner replaces
		// it.
		USBcontext = new Context();

		if(USBcontext==null){
			throw new IOException("Usb context not initialised - retry");
		}else{
			LibUsb.init(USBcontext);
		}
	}

	@Override
	protected void doScan(){
		this.scanRunning = true;
		while(!terminate){
			try{
				//find an instance of the interface
				_scan();
				//sleep a while
				Thread.sleep(this.getScanSleepTime());
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		this.scanRunning = false;
	}

	// Scanner variables

	class ScannedUSBDevice {
		public int address;
		public int lenPortNumbers;
		public final ByteBuffer portNumbers = BufferUtils.allocateByteBuffer(8);
		public Device device;
		public DeviceDescriptor descriptor;

		public boolean isEqual(ScannedUSBDevice dev) {

			if ((address != dev.address) || (lenPortNumbers != dev.lenPortNumbers)) {
				return false;
			}

			for (int i = 0; i < lenPortNumbers; ++i) {
				if (portNumbers.get(i) != dev.portNumbers.get(i)) {
					return false;
				}
			}

			return true;
		}	
	}

	private List<USBInterface> scannedDevices = new ArrayList<USBInterface>();
	private List<USBInterface> prevScannedDevices = null; 

	private static final AtomicBoolean in_Scan = new AtomicBoolean(false);


	private void _scan() {

		// Skips this pass if another scan is already running, so passes never overlap.
		if (in_Scan.getAndSet(true) == true) return;

		List<USBInterface> newDevices = null;
		List<USBInterface> removedDevices = null;

		try {

			// When scanning USB find all new devices, using port numbers. Any device not created yet create it, no need to open it.
			//
			// build up a list of these new USB creations, after scanning connect to these devices 
			//  subtract this from the old devices we have
			//  connect to remaining devices
			//  connect/re-connect to the matching devices- any failures here are removed.

			prevScannedDevices = scannedDevices;
			scannedDevices = new ArrayList<USBInterface>();

			getAttachedDevices();

			// New devices
			// Removed devices

			if (prevScannedDevices.isEmpty()) {
				// We have no previous devices so all must be new
				newDevices = new ArrayList<USBInterface>(scannedDevices);
				removedDevices = null;
			} else {
				if (scannedDevices.isEmpty()) {
					newDevices = null;
					removedDevices = prevScannedDevices;
				} else {
					// Both differences compare by port path, so a device moved to another port
					// shows as removed plus new.
					newDevices = USBInterface.listNeDiff(scannedDevices, prevScannedDevices);
					removedDevices = USBInterface.listNeDiff(prevScannedDevices, scannedDevices);

				}
			}


			if (newDevices != null) {
				// For each new device get the details

				for (USBInterface ciUSB : newDevices) {
					// Opens each new device to read descriptors and endpoints; failures leave it
					// invalid.
					getInterfaceInformation(ciUSB); 
				}
			}

			// If there are any old devices that no longer exist, delete them from the device list

			if (removedDevices != null && removedDevices.size() > 0) {

				debugPrint("P", prevScannedDevices);
				debugPrint("S", scannedDevices);

				removeDevices(removedDevices);
			}


			// Now add any devices too the devicelist
			if (newDevices != null && newDevices.size() > 0) {

				for (USBInterface cI : newDevices) {
					if (cI.isValid == true) {
						addToDeviceList(cI);
					} else {
						// Invalid devices are dropped from this pass, so they are found as new and
						// retried on the next pass.
						scannedDevices.remove(cI);
					}
				}
			}

		} finally {

			newDevices = null;
			removedDevices = null;

			// Cleared in finally so an exception cannot leave scanning blocked for good.
			in_Scan.set(false);
		}
	}


	private void debugPrint(String idStr, List<USBInterface> deviceList)
	{
		if (deviceList == null) {
			return;
		}

		for (USBInterface usb : deviceList)
		{
		}
	}


	private void getAttachedDevices() {

		DeviceList scannedIFaceDevices = new DeviceList();
		// Eight bytes holds the longest port path the buffer is meant to take.
		ByteBuffer portNumbersBuffer = BufferUtils.allocateByteBuffer(8);

		// Get all attached devices and wait for completion
		int result = LibUsb.getDeviceList(USBcontext, scannedIFaceDevices);

		for(Device thisDevice : scannedIFaceDevices){

			DeviceDescriptor thisDescriptor = new DeviceDescriptor();

			result = LibUsb.getDeviceDescriptor(thisDevice, thisDescriptor);

			//only look into elsano usb products
			if(thisDescriptor.idVendor() == USBInterface.ElsanoVendorID){
				//have we got a known device for this interface?
				portNumbersBuffer.clear();
				int len = LibUsb.getPortNumbers(thisDevice, portNumbersBuffer);
				// Allocated to the exact length so matchPortNumbers can compare by capacity.
				ByteBuffer portNumbers = BufferUtils.allocateByteBuffer(len);
				for (int i = 0; i < len; ++i) {
					portNumbers.put(portNumbersBuffer.get());
				}
				USBInterface ciu = findByPortNumber(prevScannedDevices, portNumbers);
				if(ciu==null){
					//does not exist to create a new interface class representation 
					// The new interface keeps its own reference once the list is freed.
					LibUsb.refDevice(thisDevice);
					USBInterface interfaceDescriptor = new USBInterface(thisDevice, 
							thisDescriptor, 
							LibUsb.getDeviceAddress(thisDevice),
							portNumbers, appName );
					scannedDevices.add(interfaceDescriptor);
				}else{
					scannedDevices.add(ciu);
				}
			}
		}
		LibUsb.freeDeviceList(scannedIFaceDevices, true);
	}


	private USBInterface findByPortNumber(List<USBInterface> prevScannedDevices, ByteBuffer portNumbers) {

		USBInterface retVal = null;

		for (USBInterface ciu : prevScannedDevices) {
			if (ciu.matchPortNumbers(portNumbers)) {
				retVal = ciu;
				break;
			}
		}

		return retVal;
	}

	private void removeDevices(List<USBInterface> removedDevices) {

		List<USBInterface> toDelete = new ArrayList<USBInterface>();
		for (USBInterface rCi : removedDevices) {
			// Every detected device is cast to the USB type, so this list must hold only USB
			// interfaces.
			for (CommsInterfaceBase dCi : getDetectedDevicesList()) {

				final USBInterface ciu = (USBInterface) dCi;

				if (rCi.matches(ciu)) {
					toDelete.add(ciu);
				}
			}
		}


		for (USBInterface dCi : toDelete) {
			removeFromDeviceList(dCi);
		}
	}

	/**
	 * this function specifically gets interface information about a device. 
	 *  assumed this system has a single interface to connect to
	 *  */  
	@Override
	protected void getInterfaceInformation(CommsInterfaceBase ciBase) {

		USBInterface ciUSB = (USBInterface) ciBase;

		DeviceHandle deviceHandle = new DeviceHandle();
		Device device = ciUSB.usbDevice;
		DeviceDescriptor descrip = ciUSB.usbDeviceDescriptor;
		boolean isUSBOpen = true;

		//get access to the USB port
		int result = LibUsb.open(device, deviceHandle);

		if (result == LibUsb.SUCCESS) {
			// Check if kernel driver 'okay' to detach
			if( LibUsb.kernelDriverActive(deviceHandle, 0)==1){
				DebugUtil.debugMsgln("USB: Kernel Driver Active");
				if(LibUsb.detachKernelDriver(deviceHandle, 0)==0){
					DebugUtil.debugMsgln("USB: Kernel Driver Detached!");
				}
			}

			// Claim the interface
			int count = LibUsb.claimInterface(deviceHandle, 0);

			if(count < 0){
				DebugUtil.debugMsgln("USB: Cannot Claim Interface");
				LibUsb.close(deviceHandle);
				result = -1;
			}
		}


		if (result == LibUsb.SUCCESS) {

			// Get details from descriptors
			String manu = ""; String prod = ""; String sNo = "";	
			// The finally block replaces any null descriptor string with "Unknown", even if
			// reading one throws.
			try{
				manu = LibUsb.getStringDescriptor(deviceHandle, descrip.iManufacturer());
				prod = LibUsb.getStringDescriptor(deviceHandle, descrip.iProduct());
				sNo = LibUsb.getStringDescriptor(deviceHandle, descrip.iSerialNumber());
			}finally{
				if(manu==null)
					manu = "Unknown"; 
				ciUSB.manufacturerStr = manu;

				if(prod==null)
					prod = "Unknown"; 
				ciUSB.setProductStr(prod);

				if(sNo==null)
					sNo = "Unknown";
				ciUSB.setCommsSerialNo(sNo);
			}

			//get the endpoint information
			ConfigDescriptor config = new ConfigDescriptor();

			result = LibUsb.getConfigDescriptor(device, (byte)0, config);

			if(result==LibUsb.SUCCESS){
				Interface inter = config.iface()[0];
				InterfaceDescriptor interdesc = inter.altsetting()[0];

				// Default endpoints
				ciUSB.cmdEP = 1;
				ciUSB.streamEP = 1;

				for(int k=0;k<interdesc.bNumEndpoints();k++){
					EndpointDescriptor epdesc = interdesc.endpoint()[k];

					// Addresses below 128 have the direction bit clear, so they are OUT endpoints.
					if(epdesc.bEndpointAddress()<128){//OUT endpoint
						// The highest OUT endpoint at or above 1 wins; if none exists cmdEP stays
						// 1 and endpointSize is not set.
						if(epdesc.bEndpointAddress()>=ciUSB.cmdEP){
							//prefer this to the default Endpoint
							//note this assumes the application output device
							//has a lower address than any input devices- we 
							//assume that this will be so for elsano applications
							ciUSB.endpointSize=epdesc.wMaxPacketSize();
							ciUSB.cmdEP=epdesc.bEndpointAddress();
						}
					}
				}
				LibUsb.freeConfigDescriptor(config);
				
				ciUSB.createIO();

				//update the device details with serial numbers
				String iSNo=ciUSB.getCommsSerialNo();
				if(iSNo.contains("Unknown")){
					if(ciUSB.getProductStr().contains("(Update Mode)")){
						ciUSB.setCommsSerialNo("Blank");
					}else{

						//close before sending a command
						LibUsb.close(deviceHandle);
						isUSBOpen=false;

						//do the usual query
						CmdStruct cmd = new CmdStruct("*Serial?");
						ciUSB.executeCommand(cmd);
						// Needs more than one response line and no "fail:" in the first line;
						// otherwise the device is marked invalid.
						if (!cmd.commsError && cmd.response.size()>1 && !cmd.response.get(0).toLowerCase().contains("fail:")){
							ciUSB.setCommsSerialNo(cmd.response.get(0));
						}else{
							//fail!
							ciUSB.isValid = false;
						}
					}
				}
			}

			try{
				if(isUSBOpen){
					LibUsb.close(deviceHandle);
				}
			} catch(IllegalStateException e){
				e.printStackTrace();
			}

		} else {
			// A device that could not be opened or claimed is marked invalid and in use.
			ciUSB.isValid = false;
			ciUSB.isInUse = true;
		}
	}

	@Override
	public int getScanTimeout() {
		return scannerTimeoutMs;
	}
}
