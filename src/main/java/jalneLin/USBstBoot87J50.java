package jalneLin;

/**
 * USB bootloader of the PIC18F87J50 devices: no terminal, identified by binary commands only.
 */
public class USBstBoot87J50 extends USBSubTypeBase {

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
