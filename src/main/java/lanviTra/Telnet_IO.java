package lanviTra;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class Telnet_IO extends EthIOBase implements IFCommsIO {

	public static final String interfaceOptionStr = CommsInterfaceType.ETHTELNET.getAlt1Text();
	private static final int defaultPort = 23;
	
	private volatile Socket streamSocket = null;
	private int devicePort;		// the actual port to be used on this operation
	private int deviceTimeout = 5000;
	private DeviceDataBuffer tcpDataBuffer = null;
	private DeviceDataBuffer tcpIncompleteDataBuffer = null;
	private boolean isStreaming;
	private boolean wasOpen;

	public Telnet_IO(String ipAddr, int portAsInt) {
	
		super.setCommsType(CommsInterfaceType.ETHTELNET);
		
		ipAddress = ipAddr;
		port = portAsInt;
	}
	
	private boolean socketIsOpen() {
		
		if ((streamSocket == null) || streamSocket.isClosed()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	private void openSocket() throws IOException {
		
		int retryCount = 2;
		boolean openFail = false;

		if (socketIsOpen()) return;
		
		while (retryCount > 0) {
			try {
				// do this manually to give maximum control over the socket parameters
				retryCount--;
				DebugUtil.debugMsgln("Opening");
	        	devicePort = overridePort;
	        	if (devicePort == -1) devicePort = port;
	    		// Port precedence: overridePort, then the constructor port, then 23.
	    		if (devicePort == -1) devicePort = defaultPort;	   		
	    		InetAddress streamAddress = InetAddress.getByName(ipAddress);
	    		DebugUtil.debugMsgln(" " + ipAddress);   		
	    		streamSocket = new Socket();
	        	// A plain Socket is used here, unlike the pooled socket in the framed TCP
	        	// interface.
	        	streamSocket.connect(new InetSocketAddress(streamAddress, devicePort), (deviceTimeout*10));        	        	
	        	streamSocket.setSoTimeout(deviceTimeout);
	        	streamSocket.setReuseAddress(true);
	        	if (remoteIPAddress == null) remoteIPAddress = streamSocket.getInetAddress();
	        	tcpDataBuffer = null;
	        	tcpIncompleteDataBuffer = null;
	    		openFail = false;
	    		retryCount = -1;
	    		
	    		// Runs after the socket is marked good, so any login banner is drained before the
	    		// first command. Failures inside it are swallowed.
	    		consumePreamble();
				
			}
			catch (IOException e) {
				// if the open fails, close the socket
				openFail = true;
				if ((streamSocket != null) && !streamSocket.isClosed()) streamSocket.close();
				streamSocket = null;
			}
		}
		if (openFail) {
			throw new IOException("TCP: Socket Open Timeout");
		}
	}
	

	/**
	 * Consume until either two read failures occur, a read returns no data,
	 * or ">" ends a reply after more than 32 bytes have been received
	 */
	private void consumePreamble() {
		
		boolean done = false;
		// Starting at 1 allows one read exception; the second ends consumption.
		int allowException = 1;
		int totalLength = 0;
		byte[] buffer;
		
		while(!done) {
			try {
				buffer = readTCP();
				if (buffer != null) {
					totalLength += buffer.length;
					
					if (buffer.length > 0) {
						if (buffer[buffer.length-1] == 0x3e) {
							// A short ">" reply of 32 bytes or less is not taken as the end, so a
							// real banner must be longer than 32 bytes.
							done = (totalLength > 32);
						}	
					}
				}
				else {
					// Also covers end of stream and zero-length reads, since readTCP returns null
					// for those.
					done = true;
				}
			}
			catch(IOException ex) {
				allowException--;
				if (allowException < 0) {
					done = true;
				}
			}
		}
	}
	
	private void closeSocket() throws IOException {
		
		// streamSocket is set to null, unlike in TCP_IO, so the next command always makes a fresh
		// connection and drains the preamble again.
		if (streamSocket != null) streamSocket.close();
		
		streamSocket = null;
	}
	
	@Override
	public boolean open() {
		
		try {
			openSocket();
		}
		catch (IOException e) {

		}
		
		return(socketIsOpen());
	}

	@Override
	public boolean close() {
		
		try {
			closeSocket();
		}
		catch (IOException e) {	}
		
		return(!socketIsOpen());
	}

	@Override
	public boolean writeData(byte[] data) {
		return false;
	}

	@Override
	public byte[] readData() {
		return null;
	}

	@Override
	public void holdOpen() {
		// not used in this class

	}

	@Override
	public void forceClose() {
		// not used in this class

	}

	@Override
	public void lockDevice() { /* no lock needed in these classes */ }

	@Override
	public void unlockDevice() {
		/* no lock needed in these classes */		
	}

	@Override
	public void forceLockFlag(boolean value) { /* no lock needed in these classes */ }

	@Override
	public void executeCommand(CmdStruct cmd) {

		// clear the entry fields
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = interfaceOptionStr;

		try {
			if (cmdLock.tryAcquire(1, TimeUnit.SECONDS)) {
				try {
					if (!socketIsOpen()) {
						openSocket();
						wasOpen = false;
					}
					else {
						wasOpen = true;
					}
					
					try {
						doTextIO(cmd);
					} catch (IOException e) {
						// error in socket IO
						DebugUtil.debugMsgln("Send Packet Fail");
						cmd.addReplyStr("Send Packet Fail\n\r");
						cmd.addReplyStr(">");
						cmd.commsError = true;
						// A socket opened for this command is closed, as doTextIO would have.
						if (!wasOpen) closeSocket();
					}					
				} catch (IOException e) {
					// error on socket open/close
					cmd.commsError = true;
					e.printStackTrace();			
				}
				finally {
					cmdLock.release();
				}
			}
			else {
				DebugUtil.debugMsgln("Semaphore Timeout: executeCommand");
				cmd.addReplyStr("Send Packet Fail (Semaphore Timeout)\n\r");
				cmd.addReplyStr(">");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		
	}

	@Override
	public boolean enterBootMode() {
		return (false);
	}

	
	private void doTextIO(CmdStruct cmd) throws IOException {
		
		int nullReplyCountReset = 50;	// if we have 50 empty reads, we are done
		int nullReplyCount = nullReplyCountReset;	
		String replyStr = null;
			
		StringBuilder sb = new StringBuilder();
	
		// Raw write with no length header. Telnet replies are plain text, not framed.
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		streamSocket.getOutputStream().write(command.getBytes());		
		
		boolean replyDone = false;
		
		do {
			// read the byte data
			try {
				byte[] buf = readTCP();
				if (buf != null) {
					replyStr = new String(buf, 0, buf.length);
					nullReplyCount = nullReplyCountReset;
				}
				else {
					replyStr = null;
					replyDone = (--nullReplyCount <= 0);
				}
			}
			catch (IOException e) {
				// on timeout, we might not be getting all the data
				// this should only happen if i/f is broken or streaming
				cmd.response.clear();
				cmd.addReplyStr("Send Packet Fail (Message Timeout of " + deviceTimeout + " exceeded)\n\r");
				cmd.addReplyStr(">");				
				cmd.commsError = true;
				replyDone = true;
			}
			
			if (!replyDone && (replyStr != null)) {
				sb.append(replyStr);
					
				// Any chunk ending in ">" finishes the reply, even if ">" appears mid-text.
				if (replyStr.endsWith(">")) {
					// once the reply terminates in '>', we are done
					replyDone = true;
				}				
			}
			
		} while(!replyDone);
		
		if (sb.length() > 0) {
		
			String response = sb.toString();
			int lineCount = 0;
			
			// Splits on any line-ending style because devices may mix CRLF, LF and CR.
			String[] textStr = response.split("\\r\\n|\\n|\\r");
			if (textStr.length == 0) {
				replyDone = true;
			}
			else {
				for (String s : textStr) {
					// the echo line, if there is one, gets pulled out for a separate treatment
					if (command.startsWith(s)) {
						lineCount++;
						if (lineCount == 1) {
							cmd.probableEcho = s;
							continue;
						}
					}
					// Leading blank lines are dropped until the first real reply line is added.
					if ((!cmd.response.isEmpty()) || (!s.equals(""))) {
						cmd.addReplyStr(s);
					}
					// Lines after a standalone ">" prompt are ignored.
					if (s.equals(">")) {
						replyDone = true;
						break;
					}
				}
			}
		}
			
		if (!wasOpen) closeSocket();
	}

	private byte[] readTCP() throws IOException {
		
		int approxLen = 0;
		byte[] retVal = null;
		boolean forceAckNeeded = false;
		
		// There is no framing in this protocol. Each call performs one blocking read of up to 4096
		// bytes and returns all of it.
		if (tcpDataBuffer == null) {
			// then try to read
			// this should only empty when a previous read was complete or no data available
			
			approxLen = 4096;		// start with 4k

			tcpDataBuffer = new DeviceDataBuffer();		// all starts at zero
			tcpDataBuffer.buffer = new byte[approxLen];
			tcpDataBuffer.len = streamSocket.getInputStream().read(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);
			forceAckNeeded = true;
		}
		
		// if buffered data exists, use it
		if (tcpDataBuffer != null) {
			if (tcpDataBuffer.len > 0) {
				retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, 0, tcpDataBuffer.len);
			}
		}
		
		// Always cleared, so nothing carries over between calls. A -1 or 0 read returns null.
		tcpDataBuffer = null;
		return(retVal);
	}
}
