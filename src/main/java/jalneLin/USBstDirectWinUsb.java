package jalneLin;

public class USBstDirectWinUsb extends USBSubTypeBase {

	@Override
	public void preamble() {

	}

	/** routine to identify the device
	 * 
	 */
	@Override
	public void identify() {
		if (usb_IO == null) {
			return;
		}
		
		//Open the USB connection
		boolean wasOpen = usb_IO.isOpen();
		usb_IO.open();
		
		//Now idenify the device
		if (hasTerminal()) {
			// Devices with a terminal are identified by text commands, and the others by binary
			// commands.
			identifyByIDN();
			identifyBySerialNo();
		}
		else {
			binIdentify();
		}
		
		// An unlock is sent only when the open above locked the device; a connection that was
		// already open, as one held open is, keeps its lock, and close() leaves it open.
		if (!wasOpen && usb_IO.isOpen()) {
			usb_IO.unlockDevice();
		}
		
		// close the USB backend (checking if it's held open
		usb_IO.close();
		
	}

	@Override
	public void postamble() {

	}

	

}
