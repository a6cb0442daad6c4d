package lanviTra;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class TCP_IO extends EthIOBase implements IFCommsIO {

	public static final String interfaceOptionStr = CommsInterfaceType.ETHTCP.getAlt1Text();
	
	private static final int defaultPort = 9760;
	
	private volatile PooledSocket streamSocket = null;
	private int devicePort;		// the actual port to be used on this operation
	private int deviceTimeout = 1000;
	private DeviceDataBuffer tcpDataBuffer = null;
	private DeviceDataBuffer tcpIncompleteDataBuffer = null;
	private boolean isStreaming;
	private boolean wasOpen;
	private boolean isHeldOpen;

	public TCP_IO(String ipAddr, int portAsInt) {
	
		super.setCommsType(CommsInterfaceType.ETHTCP);
		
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
				retryCount--;
				DebugUtil.debugMsgln("Opening");
	        	// Port precedence: overridePort, then the constructor port, then 9760. -1 means
	        	// unset at each level.
	        	devicePort = overridePort;
	        	if (devicePort == -1) devicePort = port;
	    		if (devicePort == -1) devicePort = defaultPort;	   		
	    		InetAddress streamAddress = InetAddress.getByName(ipAddress);
	    		DebugUtil.debugMsgln(" " + ipAddress);    		
	        	// The connect timeout is ten times the read timeout, so 10 s for the default 1000
	        	// ms.
	        	streamSocket = socketPool.acquireSocket(new InetSocketAddress(streamAddress, devicePort), (deviceTimeout*10));        	        	
	        	streamSocket.setSoTimeout(deviceTimeout);
	        	streamSocket.setReuseAddress(true);
	        	// The first successful connection fixes remoteIPAddress; later opens keep it.
	        	if (remoteIPAddress == null) remoteIPAddress = streamSocket.getInetAddress();
	        	// A new connection must not inherit half-parsed frames from the previous socket.
	        	tcpDataBuffer = null;
	        	tcpIncompleteDataBuffer = null;
	    		openFail = false;
	    		// Setting this to -1 ends the retry loop after success. At most two attempts are
	    		// made.
	    		retryCount = -1;
				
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
	
	private void closeSocket() throws IOException {
		
		// While streaming, close requests are ignored and the socket stays open.
		if (isStreaming) {
			DebugUtil.debugMsgln("Delayed Close blocked by stream");
		}
		else {
			if (streamSocket != null) {
				streamSocket.close();
			}
		}
	}
	
	private void writeTCP(byte[] buff) throws IOException {
		
		// Frames are a two-byte little-endian length followed by the payload; a 300-byte payload
		// gets header bytes 0x2C, 0x01. Lengths above 65535 lose their high bits.
		byte[] wrtBuff = new byte[2 + buff.length];
		
		int len = buff.length;
		System.arraycopy(buff, 0, wrtBuff, 2, len);
				
		// write length in to buffer
		wrtBuff[0] = (byte)(len & 0x00ff);
		wrtBuff[1] = (byte)((len >> 8) & 0x00ff);
		
		streamSocket.getOutputStream().write(wrtBuff);	
	}
	
	private byte[] readTCP() throws IOException {
		
		int approxLen = 0;
		byte[] retVal = null;
		boolean forceAckNeeded = false;
		
		if (tcpDataBuffer == null) {
			// then try to read
			// this should only empty when a previous read was complete or no data available
			approxLen = streamSocket.getInputStream().available();
			if (approxLen == 0) {
				approxLen = 4096;		// start with 4k
			}

			tcpDataBuffer = new DeviceDataBuffer();		// all starts at zero
			tcpDataBuffer.buffer = new byte[approxLen];
			tcpDataBuffer.len = streamSocket.getInputStream().read(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);
			forceAckNeeded = true;
		}
		
		// if buffered data exists, use it
		if (tcpDataBuffer != null) {
			
			// A read that returned -1 at end of stream also lands here and is reported as a
			// timeout.
			if (tcpDataBuffer.idx >= tcpDataBuffer.len) {
				// nothing left to be pulled into buffer
				tcpDataBuffer = null;	
				throw new IOException("TCPInterface: read timeout and no buffered data"); 
			}
			else if (tcpIncompleteDataBuffer == null) {
			
				// first read the length of the packet to be read
				int lenDevicePacket = tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0xff;
				// Length is little-endian, matching writeTCP: bytes 0x00, 0x02 give 512. A second byte
				// that has not arrived yet is read from the socket.
				int lenHigh = (tcpDataBuffer.idx < tcpDataBuffer.len) ? tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0xff : streamSocket.getInputStream().read();
				if (lenHigh < 0) throw new IOException("TCPInterface: stream closed in a packet length");
				lenDevicePacket = lenDevicePacket + (lenHigh<<8);
		
				// if we have requested more data than is in the packet we need to do:
				// new buffer for receiving additional data
				// idx is moved in the old one, and the two bytes parsed are reduced off the end of the stream available count
				// function exits with null return
				// for subsequent calls to this we now simply append data until the full read is satisfied
				
				if ((tcpDataBuffer.idx + lenDevicePacket) > tcpDataBuffer.len) {
					// there is not enough buffered data to full this packet
					// so we need to capture what is here
					// for efficiency, use Arrays.copyOfRange for this
					tcpIncompleteDataBuffer = new DeviceDataBuffer();
					// copyOfRange pads past the available bytes with zeros, so the buffer is
					// already sized to the full packet and later reads fill from idx onward.
					tcpIncompleteDataBuffer.buffer = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, (tcpDataBuffer.idx + lenDevicePacket));
					// Number of payload bytes already copied. For example, len 100 and idx 60 with
					// a 200-byte packet gives idx 40, so 160 bytes are still expected.
					tcpIncompleteDataBuffer.idx = (tcpDataBuffer.len - tcpDataBuffer.idx);			// initial idx is remaining packed
					tcpIncompleteDataBuffer.len = lenDevicePacket;
					tcpDataBuffer = null;						// release this to complete the read
					// Null means a partial packet is held; callers must keep calling readTCP until
					// a non-null result or an exception.
					return(null);								// return null until we complete the read
				}
				else {
					// there is enough data in the frame to complete this read
					retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, (tcpDataBuffer.idx + lenDevicePacket));
					tcpDataBuffer.idx = tcpDataBuffer.idx + lenDevicePacket;
					// Leftover bytes stay buffered so the next call parses the following frame
					// without touching the socket.
					if (tcpDataBuffer.idx >= tcpDataBuffer.len) tcpDataBuffer = null;
				}
			}
			else {
				// we already have an incomplete buffer, fill the rest of it from the new data
				while ((tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len) && (tcpDataBuffer.idx < tcpDataBuffer.len)) {
					tcpIncompleteDataBuffer.buffer[tcpIncompleteDataBuffer.idx++] = tcpDataBuffer.buffer[tcpDataBuffer.idx++];
				}
				if (tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len) {
					// the packet is still not complete, wait for more data
					tcpDataBuffer = null;
				}
				else {
					// Any bytes in tcpDataBuffer past the end of this packet stay buffered for the
					// next call.
					retVal = Arrays.copyOfRange(tcpIncompleteDataBuffer.buffer, 0, tcpIncompleteDataBuffer.len);
					tcpIncompleteDataBuffer = null;
					if (tcpDataBuffer.idx >= tcpDataBuffer.len) tcpDataBuffer = null;
				}
			}
		}
		
		// if we just received data, then acknowledge that data so it is debuffered on the device
		// this is a custom handshake signal
		if (forceAckNeeded) {
			// The ack is sent only when a fresh socket read happened, not when data came from the
			// buffer. It is itself a framed two-byte payload.
			writeTCP(new byte[] {-1,-1});
		}
		
		return(retVal);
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

		boolean retVal = false;
		
		try {
			writeTCP(data);
			retVal = true;
		} catch (IOException e) {
			retVal = false;
		}
		
		return(retVal);
	}

	@Override
	public byte[] readData() {

		byte[] retVal = null;
		
		try {
			retVal = readTCP();
		} catch (IOException e) {
			retVal = null;
		}
		
		return(retVal);

	}

	@Override
	public void holdOpen() {

		try {
			openSocket();
			isHeldOpen = true;
		} catch (IOException e) {
			isHeldOpen = false;
			e.printStackTrace();
		}

	}

	@Override
	public void forceClose() {

		try {
			closeSocket();
			isHeldOpen = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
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
			// Waits at most one second for the shared command lock. On timeout, a failure reply
			// ending in ">" is returned so callers still see a prompt.
			if (cmdLock.tryAcquire(1, TimeUnit.SECONDS)) {
				try {
					if (!socketIsOpen()) {
						openSocket();
						// wasOpen decides whether doTextIO closes the socket afterwards, so a
						// held-open connection survives the command.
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
						doBinaryIO(cmd);
					} catch (IOException e) {
						// error in socket IO
						cmd.bArray = null;
						cmd.commsError = true;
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
				cmd.bArray = null;
			}					
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {

		cmd.backEndDeviceHandler = interfaceOptionStr;

		// this is used in bulk data and needs to be sure it gets the lock
		cmdLock.acquireUninterruptibly();
		try {
			openSocket();
			
			try {
				doBBufferIO(cmd);
			} catch (IOException e) {
				// error in socket IO
				DebugUtil.debugMsgln("Send Packet Fail");
				cmd.addReplyStr("Send Packet Fail\n\r");
				cmd.addReplyStr(">");
			}					
		} catch (IOException e) {
			// error on socket open/close
			e.printStackTrace();			
		}
		finally {
			cmdLock.release();
		}
	}
	
	private void doBBufferIO(CmdStruct cmd) throws IOException {
		
		byte[] buf = null;
		
		int packetLen = 0;
		// Embedded CR/LF are stripped so the command is sent as exactly one line.
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		// write out the command
		writeTCP(command.getBytes());
		
		boolean replyDone = false;
		
		do {
			// read the byte data
			try {
				buf = readTCP();
				
				if (buf != null) {
					if (buf.length < 2) {
						throw new IOException("TCPInterface: packet too short");
					}
					// Each bulk packet carries its own little-endian length in bytes 0 to 1, which
					// counts those two header bytes. A value of 2 adds no data.
					packetLen = buf[1] & 0xff;
					packetLen = packetLen << 8;
					packetLen += buf[0] & 0xff;
					if ((packetLen < 2) || (packetLen > buf.length)) {
						throw new IOException("TCPInterface: invalid packet length");
					}
					
					// add to the data
					data.write(buf, 2, packetLen-2);
				}
			}
			catch (IOException e) {
				// on timeout, we might not be getting all the data
				// this should only happen if i/f is broken or streaming
				replyDone = true;
			}
			
			if (!replyDone && buf != null) {
				// if we have not built a complete buffer yet, see if this packet was the end
				if (packetLen != 512) {
					replyDone = true;					
				}
			}	
		} while (!replyDone);
		
		// now get the reply line back				
		do {
			// Drains remaining frames until one starting with ">" or a partial-frame null. A
			// timeout exception here propagates to the caller.
			buf = readTCP();
		} while ((buf!= null) && (buf[0] != '>'));  // deplete data on line
		
		// Always closes after a bulk transfer, regardless of wasOpen.
		closeSocket();

		// massage the data back to usable data
		cmd.bBuffer = ByteBuffer.wrap(data.toByteArray());
		
	}

	
	private void doTextIO(CmdStruct cmd) throws IOException {
		
		// Null reads include partial-frame returns, so up to 50 consecutive incomplete reads are
		// tolerated before giving up.
		int nullReplyCountReset = 50;	// if we have 50 empty reads, we are done
		int nullReplyCount = nullReplyCountReset;	
		String replyStr = null;
	
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		StringBuffer sb = new StringBuffer();
	
		// write out the command
		writeTCP(command.getBytes());
		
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
				
				// Only checks the latest chunk. A terminator split across two frames is never
				// detected and falls through to the null-count limit.
				if (replyStr.endsWith("\r\n>")) {
					replyDone = true;
					
					// On the "\r\n>" path, the trailing ">" becomes its own reply line.
					for (String s : sb.toString().split("\\r\\n")) {
						cmd.addReplyStr(s);
					}
				}
			}
		} while(!replyDone);
		
		if (!wasOpen) closeSocket();
	}

	private void doBinaryIO(CmdStruct cmd) throws IOException {

		byte[] replyBuff = null;

		// write out the command
		writeTCP(cmd.binCommand);

		// read the reply buffer; a reply split across reads gives null until its last part
		do {
			replyBuff = readTCP();
		} while (replyBuff == null);

		// return this
		cmd.bArray = replyBuff;
	}

}
