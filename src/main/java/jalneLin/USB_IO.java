package jalneLin;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;

import org.usb4java.BufferUtils;
import org.usb4java.Device;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;

/**
 * Class to handle sending and receiving data to the device over the USB link
 */
public class USB_IO implements  IFCommsIO {
	
	
	/**
	 * State variables
	 */
	//Has the device connection been placed in a hold open state
	private boolean isHeldOpen=false;
	
	//Has the device connection been locked 
	private boolean isLocked=false;
	
	//The USB device handle
	private DeviceHandle usbDeviceHandle;
	
	//Handles to the command and data end points
	public byte cmdEP;
	/**
	 * The stream endpoint is stored here but all reads and writes in this class go through cmdEP.
	 */
	public int streamEP;
	
	//Size of the end point buffers
	public int endpointSize; 
	
	/**
	 * Member variables
	 */
	//Timeout
	private int timeout = 300;
	
	//Semaphore to allow the executeXYZCommand routines to be thread safe
	public final Semaphore cmdLock = new Semaphore(1, true);
	
	private final Device usbDevice;
	
	//USB specific commands and replies (64 bytes each)
	public static final byte[] LOCK_USB_COMMAND  = {0x02,00,00,0x01,4,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,};
	public static final byte[] LOCK_USBSTREAM_COMMAND  = {0x02,00,00,0x01,4,1,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,};
	public static final byte[] UNLOCK_USB_COMMAND  = {0x02,00,00,0x01,3,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,};
	public byte[] useLockString;
	
	
	/**
	 * Constructor>
	 * A USB connection needs to know a lot about how to connect to a USB device.
	 * @param usbDevice
	 * @param useLockString
	 * @param cmdEP
	 * @param streamEP
	 * @param endpointSize
	 */
	public USB_IO(Device usbDevice, byte[] useLockString, byte cmdEP, int streamEP, int endpointSize ) {
		this.usbDevice = usbDevice;
		this.useLockString = useLockString;
		this.cmdEP = cmdEP;
		this.streamEP = streamEP;
		this.endpointSize = endpointSize;
	}

	/**
	 * Routine to open the connection to the USB device
	 */
	@Override
	public boolean open() {
		// An open fails when LibUsb.open fails or interface 0 cannot be claimed; a failed claim
		// closes the handle.
		boolean openFail = false;
		
		//Check if the device is already open.  If it is don't try to reopen it
		if (isOpen()) {
			return true;
		}

		// opens the device
		usbDeviceHandle = new DeviceHandle();
		if (LibUsb.open(usbDevice, usbDeviceHandle) != LibUsb.SUCCESS) {
			usbDeviceHandle = null;
			openFail = true;		//The open failed so we need to flag up this fact
		}
		else{ 
			// Interface 0 is the only interface claimed, so any kernel driver on it is detached
			// first.
			if (LibUsb.kernelDriverActive(usbDeviceHandle, 0) == 1) {
				DebugUtil.debugMsgln("Kernel Driver Active");
				if (LibUsb.detachKernelDriver(usbDeviceHandle, 0) == 0) {
					DebugUtil.debugMsgln("Kernel Driver Detached!");
				}
			}
			int count = LibUsb.claimInterface(usbDeviceHandle, 0);
			
			if (count < 0 ) {
				DebugUtil.debugMsgln("Cannot Claim Interface");
				close();
				openFail = true;
			} 
		}
		//The device is now open, attempt to lock it
		if (!openFail) {
			// The lock exchange needs the handle, so it runs only after a successful open.
			lockDevice();
		}
		//Will reture false if the open failed
		return !openFail;
	}

	/**
	 * routine to close the connection to the USB device
	 */
	@Override
	public boolean close() {
		// A held-open connection ignores close. Only forceClose clears the hold, so the handle
		// stays live across commands.
		if (isHeldOpen) {
			return false;
		}
		
		//Is the device open?  If so then try to unlock and close it
		if (isOpen()) {
			// Unlocking is done while the handle is still valid, because the unlock exchange
			// writes and reads over it.
			unlockDevice();
			LibUsb.close(usbDeviceHandle);	
		}

		usbDeviceHandle = null;
		return true;
	}

	/**
	 * routine for sending data to the device over the EP interface
	 */
	@Override
	public boolean writeData(byte [] data) {
		return writeUSB(data);
	}
	
	/**
	 * Routine to read data from the device over the EP interface
	 */
	@Override
	public byte [] readData() {
		DeviceDataBuffer dd = readUSBReply(timeout);
		
		//Did we sucessfully read the data?
		if (dd == null || dd.len == 0) {
			return null;	//the read failed
		}
			
		// The whole endpoint-sized buffer is copied, not just dd.len bytes, so any bytes past the
		// reply are copied as well.
		byte [] retVal = new byte[dd.buffer.length];
		System.arraycopy(dd.buffer, 0, retVal, 0, retVal.length);
		return retVal;
	}

	/**
	 * Function to set the holdOpen function so the backend connection  will not be closed
	 */
	@Override
	public void holdOpen() {
		open();
		
		//Set the hold open flag
		isHeldOpen = true;
	}

	/**
	 * This will forcably close the device
	 */
	@Override
	public void forceClose() {
		isHeldOpen = false;
		close();
	}

	/**
	 * Routine to lock the device
	 */
	@Override
	public void lockDevice() {
		boolean connectOk=false;
		
		// The finally block sets isLocked even on an early return or a rejected lock, so isLocked
		// does not reflect the device reply.
		try {
			//We dont have a lock string so just return
			if (useLockString == null) {
				return;
			}
			
			//We have a lock string to try in order to get the lock. Send an unlock to make sure the interface is not locked
			if (writeUSB(UNLOCK_USB_COMMAND)){
				DeviceDataBuffer ddb = readUSB(cmdEP,endpointSize);
				
				//Then send the lock command
				if (writeUSB(useLockString)) {
					ddb = readUSB(cmdEP,endpointSize);
					
					//Did we read a valid reply?
					if (ddb != null){
						//Did we get a lock OK?
						connectOk = ddb.len >= 4 &&	ddb.buffer[2] == 1;
					}else {
						connectOk=false;
					}
				}
			}
		}finally {
			//so we have locked a device
			isLocked=true;
		}
	}

	/**
	 * Unlock the device
	 */
	@Override
	public void unlockDevice() {
		boolean unlockOk=false;
		
		//We dont have a lock string so nothing to do
		if (useLockString == null) {
			isLocked=false;
			return;
		}
	
		//Send an unlock command
		if (writeUSB(UNLOCK_USB_COMMAND)){
			DeviceDataBuffer ddb = readUSB(cmdEP,endpointSize);
	
			if (ddb != null){
				// Unlock is accepted by the same rule as lock: at least 4 bytes with byte 2 equal
				// to 1. On any other result isLocked stays set.
				unlockOk = ddb.len >= 4 &&
						ddb.buffer[2] == 1;
			
				//Did we unlock OK?
				if (unlockOk) {
					isLocked = false;
				}
			}
		}
		
	}

	@Override
	public void forceLockFlag(boolean value) {
		isLocked = value;
		
	}

	
	/**
	 * Execute a text command
	 */
	@Override
	public void executeCommand(CmdStruct cmd) {
		boolean wasClosed=false;
		
		cmd.clearResponseFields();
		
		// This is a fair single-permit semaphore, so commands from different threads are
		// serialised in arrival order.
		cmdLock.acquireUninterruptibly();
		try{
			cmd.backEndDeviceHandler = CommsInterfaceType.USB.getText();

			//Clear the command response buffer
			cmd.response.clear(); 

			//Is the backend closed?
			if (isClosed()) {
				// A connection opened just for this command is closed again afterwards, while one
				// that was already open is left open.
				wasClosed = true;
				open();
			}
			
			//Check that the open concluded OK
			if (isOpen()) {
				doTextIO(cmd);
		        
				if (wasClosed) {
		        	close();
		        }
			} 
			else{
				//Open failed
				cmd.commsError = true; 
			}
		}finally {
			cmdLock.release();
		}
	}

	/**
	 * Is the device open?
	 * @return
	 */
	@Override
	public boolean isOpen() {
		return (usbDeviceHandle != null); 
	}

	/**
	 * Is the device closed?
	 * @return
	 */
	public boolean isClosed() {
		return (usbDeviceHandle == null);
	}

	/**
	 * Boot mode is not supported over this interface
	 */
	@Override
	public boolean enterBootMode() {
		return false;
	}

	/**
	 * Execute a binary command
	 */
	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		boolean wasClosed=false;

		cmd.clearResponseFields();
		
		cmdLock.acquireUninterruptibly();
		try {
			cmd.backEndDeviceHandler = CommsInterfaceType.USB.getText();
			cmd.bArray=null;
			
			if (isClosed()) {
				wasClosed = true;
				open();
			}
			
			if (isOpen()) {
				doBinaryIO(cmd);
				if (wasClosed) {
					close();
				}	

			} else{
				 cmd.commsError = true;
			}
		}
		finally {
			cmdLock.release();
		}

	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		boolean wasClosed=false;
		
		
		cmdLock.acquireUninterruptibly();
		try {
			cmd.backEndDeviceHandler = CommsInterfaceType.USB.getText();
			
			//Make sure the port is open and configured correctly
			if (isClosed()) {
				wasClosed = true;
				open();
			}
			
			//Check that the open concluded OK
			if (isOpen()) {
				// No data is transferred here. Only the open and close are carried out.
				if (wasClosed) {
					close();
				}
			} else{
				cmd.commsError = true; 
			}
		}
		finally {
			cmdLock.release();
		}
	}
	
	/**
	 * Routine to do the text IO
	 * @param cmd
	 */
	private void doTextIO(CmdStruct cmd) {
		boolean exitLoop = false;
		
		// CR and LF are stripped before sending, so the command goes out as a single unterminated
		// line.
		if (writeUSB(cmd.command.replaceAll("(\\r|\\n)", "").getBytes(), timeout)) {
			
			// Replies are read one endpoint packet at a time until a packet starts with '>' or a
			// read fails. A read that times out ends the loop.
			do {
				DeviceDataBuffer replyBuff = readUSBReply(timeout);
				
				try {
					//Did we get a valid reply? 
					if ((replyBuff != null) && (replyBuff.buffer != null) && (replyBuff.len > 0)) {
						// The whole endpoint-sized buffer is decoded, so trim removes any trailing
						// padding.
						cmd.addReplyStr(new String(replyBuff.buffer, "UTF-8").trim());
					}
		        } catch (UnsupportedEncodingException e) {
		        	//log the failure
		        	DebugUtil.debugMsgln("error reading response: " + e);
		        }
				
				//Did the read fail?
				if (replyBuff == null) {
					//we got a read error
					exitLoop=true;
				}
				else if (replyBuff.len>0 && (replyBuff.buffer[0] == '>')) {
					//We have detected the > at the start of a line. This means the command reply is complete. 
					exitLoop=true;
				}
			} while (!exitLoop);
		}
	}
	
	/**
	 * Routine to do the binary IO
	 * @param cmd
	 */
	private void doBinaryIO (CmdStruct cmd) {
		DeviceDataBuffer replyBuff = null;
		try {
			//Write the binary command
			if (writeUSB(cmd.binCommand, timeout)) {
				//Read the reply
				replyBuff = readUSBReply(timeout);
			}

	    } finally {
			//were we given a reply to process?
			if (replyBuff != null) {
				// The reply buffer is endpoint sized and is stored as is, without being cut down
				// to the received length.
				cmd.bArray = replyBuff.buffer;
			} else {
				//No reply, this is a comms failure
				cmd.bArray = null;
			}
		}
	}
	
	/** Read data from the specified USB port
	 * 
	 * @param endPoint - Read from this  EP
	 * @param timeout - timeout on the read
	 * @return return the read data
	 */
	private DeviceDataBuffer readUSB(byte endPoint, int timeout) {
		// Every read allocates a full endpointSize buffer, whatever timeout is passed in.
		ByteBuffer buffer = BufferUtils.allocateByteBuffer(endpointSize);
		IntBuffer transferred = BufferUtils.allocateIntBuffer();
		
		 if (isClosed()) {
			 System.out.println("NULL handle");
			 return null;
		 }
		 
		 // ENDPOINT_IN is ORed into the endpoint address to turn cmdEP into its IN direction.
		 int result = LibUsb.bulkTransfer(usbDeviceHandle, (byte) (endPoint | LibUsb.ENDPOINT_IN), buffer, transferred,timeout);
		 if (result != LibUsb.SUCCESS) {
			 return null;
		 }
		 return new DeviceDataBuffer(transferred.get(), buffer);
	}
	
	/**
	 * function to read the reply over the USB command endpoint
	 * @param timeout
	 * @return
	 */
	private DeviceDataBuffer readUSBReply(int timeout) {
		return readUSB(cmdEP, timeout);
	}
	
	/**
	 * Function to write to the USB EP
	 * @param thisData
	 * @param timeout
	 * @return
	 */
	private boolean writeUSB(byte [] thisData, int timeout) {
		// At least one endpoint packet; a longer command takes a buffer of its own length.
		ByteBuffer buffer = BufferUtils.allocateByteBuffer(Math.max(endpointSize, thisData.length));
		IntBuffer transferred = BufferUtils.allocateIntBuffer();
		int result;
		
		//Copy the data to the buffer
		buffer.put(thisData);
	
		//Send data on the command EP
		result = LibUsb.bulkTransfer(usbDeviceHandle, cmdEP, buffer, transferred,timeout);
		if (result != LibUsb.SUCCESS) {
			 return false;
		}
		
		return true;
	}
	
	/**
	 * Overload for writeUSB.  Specifies a default timeout
	 * @param buffer
	 * @return
	 */
	private boolean writeUSB(byte [] buffer) {
		return writeUSB(buffer, timeout);
	}
}
