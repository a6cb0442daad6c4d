package jalneLin;

/**
 * USB bootloader of the PIC18F4550 devices: no terminal, identified by binary commands only.
 */
public class USBstBoot4550 extends USBSubTypeBase {

	@Override
	public boolean hasTerminal() {
		return false;
	}

}
