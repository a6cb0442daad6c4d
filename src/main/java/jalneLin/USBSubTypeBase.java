package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.DeviceInfo;
import dalmeMex.DeviceInfoField;
import dalmeMex.StringConstants;

/**
 * Common identification steps of the USB subtypes. Devices with a terminal answer text commands;
 * bootloaders only take binary ones.
 */
public abstract class USBSubTypeBase implements IF_USBSubType {

	protected USB_IO usb_IO = null;
	public DeviceInfo deviceInfo = new DeviceInfo();
	protected float bootloaderVer = 0;

	public void setUSB_IO(USB_IO usb_IO) {
		this.usb_IO = usb_IO;
	}

	public float getBootloaderVer() {
		return bootloaderVer;
	}

	public boolean hasTerminal() {
		return true;
	}

	public void identifyByIDN() {
		CmdStruct cmd = new CmdStruct(StringConstants.cmdGetIDN);
		usb_IO.executeCommand(cmd);
		deviceInfo.addIDN(cmd.response);
	}

	public void identifyBySerialNo() {
		CmdStruct cmd = new CmdStruct(StringConstants.cmdGetSerialNo);
		usb_IO.executeCommand(cmd);
		deviceInfo.addSerialNo(cmd.response);
	}

	/**
	 * A device without a terminal is running its bootloader.
	 */
	@Override
	public void binIdentify() {
		deviceInfo.setValue(DeviceInfoField.strKeyBootLoad, StringConstants.UPDATE_MODE);
	}

	/**
	 * Identifies a bootloader by binary commands; subtypes with a terminal override this.
	 */
	@Override
	public void identify() {
		if (usb_IO == null) {
			return;
		}
		usb_IO.open();
		binIdentify();
		usb_IO.close();
	}

	@Override
	public void preamble() {
	}

	@Override
	public void postamble() {
	}
}
