package jalneLin;

/**
 * USB bootloader of the PIC18F4550 devices: no terminal, identified by binary commands only.
 */
public class USBstBoot4550 extends USBSubTypeBase {

	@Override
	public boolean hasTerminal() {
		return false;
	}

	@Override
	public void identify() {
		if (usb_IO == null) {
			return;
		}
		usb_IO.open();
		binIdentify();
		usb_IO.close();
	}
}
