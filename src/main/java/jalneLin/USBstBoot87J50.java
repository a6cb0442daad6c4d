package jalneLin;

/**
 * USB bootloader of the PIC18F87J50 devices: no terminal, identified by binary commands only.
 */
public class USBstBoot87J50 extends USBSubTypeBase {

	@Override
	public boolean hasTerminal() {
		return false;
	}

}
