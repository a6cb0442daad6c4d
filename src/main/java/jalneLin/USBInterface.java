package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceChipType;
import dalmeMex.IFCommsIO;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;

public class USBInterface extends  CommsInterfaceBase implements IFCommsIO{

	//usb vendor id
	public static final int ElsanoVendorID = 0x16D0;

	private USBSubTypeBase usbSubType;

//product id of our usb
	public static final int pidDirectWinUsb = 0x0449;
	public static final int pidUsbBoot4550 = 0x03F6;
	public static final int pidUsbBoot87J50 = 0x0442;

	private static final int[] ElsanoProductIDs = new int[] {
			pidDirectWinUsb,
			pidUsbBoot4550,
			pidUsbBoot87J50,
	};

	public int usbConnectionType;
	public Device usbDevice;
	public DeviceDescriptor usbDeviceDescriptor;
	public int deviceAddress;
	public byte[] portNumbers;
	public short vendorId;
	public short prodId;

	public String manufacturerStr;


	public byte cmdEP;
	public int streamEP;
	public int endpointSize;


	private int timeout=300;
	public byte[] useLockString= USB_IO.LOCK_USB_COMMAND;
	private USB_IO usb_IO;
	
	
	private int portNumber;


	public USBInterface(String appName){
		super(CommsInterfaceType.USB, appName);
	}
	/**
	 * Construct a new USB Comms Interface based on the given information.
	 * @param device USB Device 
	 * @param descriptor Device descriptor
	 * @param address Address of the device on the bus
	 * @param portNumbersA List of port numbers this device is connected to
	 * @param appName Application name
	 */
	public USBInterface(Device device, DeviceDescriptor descriptor, int address, ByteBuffer portNumbersA, String appName)
	{
		super(CommsInterfaceType.USB, appName );

		usbDevice  = device;
		usbDeviceDescriptor = descriptor;
		deviceAddress = address;

		// Sized from the buffer's capacity, not its position or limit, so the caller must pass a
		// buffer allocated to exactly the port count.
		portNumbers = new byte[portNumbersA.capacity()];

		vendorId = descriptor.idVendor();
		prodId = descriptor.idProduct();

		// Unknown product IDs fall back to the direct WinUSB type.
		usbConnectionType = getConnectionTypeFromProductID(prodId);
		setSubType();

		String uniqueId = "";
		// Rewind so reading starts at index 0 even if the caller left the position at the end
		// after filling it.
		portNumbersA.rewind();

		// Collect port numbers into string
		for(int i=0; i<portNumbers.length; ++i){
			portNumbers[i] = portNumbersA.get();
			if(uniqueId.isEmpty()){
				uniqueId = Integer.toString(portNumbers[i]);
			}else{
				uniqueId += "-"+ Integer.toString(portNumbers[i]);
			}
		}

		// Unique id is the port path joined by "-" then ":" and the bus address, e.g. ports 1,4 at
		// address 7 give "1-4:7".
		uniqueId += ":"+deviceAddress;

		setUniqueId(uniqueId);
	}

	/**
	 * Persistent creation of USB io requires new device to have been correctly
	 * set-up
	 * */
	public void createIO(){
		// Endpoints and size must already be set by the scanner before this; the IO object copies
		// them at construction.
		usb_IO = new USB_IO(usbDevice, useLockString, cmdEP , streamEP, endpointSize );
		usbSubType.setUSB_IO(usb_IO);
		// Only this marks the interface usable, so a device whose endpoint setup failed stays
		// invalid.
		isValid = true;
	}


	/**
	 * Returns the product ID itself when it is one of the known IDs, otherwise pidDirectWinUsb.
	 */
	private int getConnectionTypeFromProductID(int prodId) {

		/**
		 * From a given product ID, get the type of USB connection
		 */

		//assume winusb if we don't recognise it.
		int retVal = pidDirectWinUsb;

		for (int i: ElsanoProductIDs) {
			if (i == prodId) {
				retVal = i;
				break;
			}
		}

		return retVal;
	}

	private void setSubType() {

		/**
		 * set the specific USB subtype
		 */

		switch(usbConnectionType){
		// Each known product ID selects its subtype and chip type; the default keeps whatever chip
		// type was set before.
		case USBInterface.pidDirectWinUsb:{
			usbSubType = new USBstDirectWinUsb();
			setChipType(DeviceChipType.PIC32MZ);
			break;
		}
		case USBInterface.pidUsbBoot4550:{
			usbSubType = new USBstBoot4550();
			setChipType(DeviceChipType.PIC18F4550);
			break;
		}
		case USBInterface.pidUsbBoot87J50:{
			usbSubType = new USBstBoot87J50();
			setChipType(DeviceChipType.PIC18F87J50);
			break;
		}
		default:{
			usbSubType = new USBstDirectWinUsb();
			break;
		}
		}
	}

	/**
	 * Port path joined with ".", e.g. ports 1,4 give "1.4"; empty when there are no ports.
	 */
	String portNumbersString(){

		/**
		 * Create a unique string encoding the USB port numbers
		 */

		String retVal = "";

		for (byte b : portNumbers) {
			if (retVal.isEmpty()) {
				retVal = Byte.toString(b);
			} else {
				retVal = retVal + "." + Byte.toString(b);
			}
		}

		return retVal;
	}

	@Override
	protected String descriptionString(){
		return Integer.toString(deviceAddress) + "." +portNumbersString();
	}

	/**
	 * Compares port paths only, not bus address, so a device replugged into the same port still
	 * matches.
	 */
	public boolean matches(USBInterface dCi) {

		// Do port numbers match
		if (dCi.portNumbersString().equals(this.portNumbersString())) {
			return true;
		}

		return false;
	}

	/**
	 * Return list of new devices, those in 'l1' that were not in 'l2'
	 * Devices are compared based on port numbers
	 * @param l1 New copy of devices
	 * @param l2 Old devices
	 * @return Devices in 'l1' not in 'l2'
	 */
	public static List<USBInterface> listNeDiff(List<USBInterface> l1, List<USBInterface> l2) {

		boolean found = false;

		List<USBInterface> diffList = new ArrayList<>();

		for (USBInterface l1Dev : l1) {

			found = false;

			for (USBInterface l2Dev : l2) {
				if (l1Dev.matches(l2Dev)) {
					found = true;
					break;
				}
			}

			if (found == false) {
				diffList.add(l1Dev);
			}
		}

		return diffList;
	}

	/**
	 * Streaming-capable devices switch to the stream lock string; this must run before createIO to
	 * take effect there.
	 */
	private void setDeviceLockMode() {

		if(this.getMyFeatures().canStream){
			useLockString = USB_IO.LOCK_USBSTREAM_COMMAND;
		}
	}

	@Override
	public void identifyDevice(){
		usbSubType.preamble();
		usbSubType.identify();

		// Only the 4550 bootloader subtype reports a bootloader version.
		if(usbConnectionType == USBInterface.pidUsbBoot4550){
			setBootloaderVer(usbSubType.getBootloaderVer());
		}

		if(usbSubType.deviceInfo.valueOf("Part#") != null){
			setPartNo(usbSubType.deviceInfo.valueOf("Part#"));
		}

		// Runs after identify so the feature flags it reads are filled in.
		setDeviceLockMode();

		super.identifyDevice();
	}

	/**
	 * Lengths are compared via the buffer's capacity, so it must be allocated to the exact port
	 * count.
	 */
	public boolean matchPortNumbers(ByteBuffer bbPortNumbers) {

		/**
		 * See if we match the given port numbers
		 */

		if (portNumbers.length != bbPortNumbers.capacity())
			return false;

		bbPortNumbers.rewind();

		// Compare each port number in turn
		for (byte b : portNumbers) {
			if (b != bbPortNumbers.get()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isOpen() {
		// The IO methods below need createIO to have run first, otherwise usb_IO is null.
		return usb_IO.isOpen();
	}

	@Override
	public boolean open() {
		return usb_IO.open();
	}

	@Override
	public boolean close() {
		return usb_IO.close();
	}

	@Override
	public void holdOpen() {
		usb_IO.holdOpen();
	}

	@Override
	public void forceClose() {
		usb_IO.forceClose();
	}

	@Override
	public void lockDevice() {
		usb_IO.lockDevice();
	}

	@Override
	public void unlockDevice() {
		usb_IO.unlockDevice();
	}

	@Override
	public void forceLockFlag(boolean value) {
		usb_IO.forceLockFlag(value);
	}

	@Override
	public void setChipType(DeviceChipType usbChipType) {
		super.setChipType(usbChipType);
	}

	@Override
	public boolean writeData(byte[] data) {
		return usb_IO.writeData(data);
	}

	@Override
	public byte[] readData() {
		return usb_IO.readData();
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		usb_IO.executeCommand(cmd);
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		usb_IO.executeBinaryCommand(cmd);
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		usb_IO.executeBulkDataCommand(cmd);
	}

}
