package dalmeMex;

import commandBase.CmdStruct;

/**
 * The calls every comms interface (USB, Ethernet, serial) and device offers.
 */
public interface IFCommsIO {

	/**
	 * Binary command asking the device to restart in its bootloader (64 bytes, in the form of the
	 * USB lock and unlock commands).
	 */
	byte[] ENTER_BOOTLOAD_COMMAND = {0x02,00,00,0x01,5,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,};

	boolean isOpen();

	boolean open();

	boolean close();

	boolean writeData(byte[] data);

	byte[] readData();

	void holdOpen();

	void forceClose();

	void lockDevice();

	void unlockDevice();

	void forceLockFlag(boolean value);

	void executeCommand(CmdStruct cmd);

	void executeBinaryCommand(CmdStruct cmd);

	void executeBulkDataCommand(CmdStruct cmd);

	boolean enterBootMode();
}
