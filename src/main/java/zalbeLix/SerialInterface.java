/*
 * Sends text commands over a jSerialComm port and collects the line-based replies into a
 * CmdStruct. executeCommand lets one caller at a time use the port through a fair one-permit
 * semaphore. It opens the port if needed and closes it again afterwards when it had been closed.
 * doTextIO writes the command with a CRLF terminator and reads lines with readSerialLn until one
 * ends with the ">" prompt or a read times out. The collected text is then split into lines: a
 * first line matching the command becomes the echo, and the rest become reply lines.
 */
package zalbeLix;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.util.concurrent.Semaphore;

public class SerialInterface extends CommsInterfaceBase implements IFCommsIO {

	SerialPort port; 
	
	/**
	 * Passed to openPort as the pause taken before the port is opened.
	 */
	private int delayBeforeOpenMs = 100;
	/**
	 * Semi-blocking read timeout: a readBytes call returns once at least one byte arrives, or
	 * after this many ms with none, which readSerialLn treats as a failed read.
	 */
	private int timeout = 500;
	
	/**
	 * Fair single permit, so concurrent executeCommand calls run one at a time in arrival order.
	 */
	public final Semaphore cmdLock = new Semaphore(1, true);
	/**
	 * Volatile so other threads see the value set by open and close; it records those calls, not
	 * the port's own state.
	 */
	public volatile boolean isOpen = false;
	
	private long lastRXTime;
	
	/**
	 * Measured from lastRXTime, which open resets and readSerial updates, so right after a
	 * successful open this starts near zero.
	 */
	public long timeSinceLastCommandMs() {
		return System.currentTimeMillis() - lastRXTime;
	}
	
	public SerialInterface (String appName) {
		super(CommsInterfaceType.SERIAL, appName);
	}
	
	public SerialInterface (SerialPort port, String appName) {
		super(CommsInterfaceType.SERIAL, appName);
		this.port = port;
		setUniqueId(port.getSystemPortName().trim());
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}
	
	@Override
	public boolean open() {
		// Timeouts are set before the open flag is raised, so reads never run with the port's
		// default timeouts.
		if (port.openPort(delayBeforeOpenMs)) {
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
			isOpen = true;
			lastRXTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	@Override
	public boolean close() {
		isOpen = false;
		return port.closePort();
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
	}
	
	@Override
	public void forceClose() {
	}	
	
	@Override
	public void lockDevice() {
	}
	
	@Override
	public void unlockDevice() {
	}
	
	@Override
	public void forceLockFlag(boolean value) {
	}
	
	@Override
	public void executeCommand(CmdStruct cmd) {
		
		// Records whether this call opened the port, so the port can be returned to its closed
		// state after the exchange.
		boolean wasClosed = false;
		
		cmd.clearResponseFields();
		
		cmdLock.acquireUninterruptibly();
		try {
		
			cmd.backEndDeviceHandler = CommsInterfaceType.SERIAL.getText();
			cmd.response.clear();
			
			if(!port.isOpen()) {
				wasClosed = true;
				open();			
			}
			
			// Checked again because open may have failed; in that case only commsError is set.
			if(port.isOpen()) {
				
				doTextIO(cmd);
				
				if (wasClosed) {
					close();
				}
			} else {
				// The port could not be opened
				cmd.commsError = true;
			}
		} finally {
			cmdLock.release();
		}
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		
	}
	
	private void doTextIO(CmdStruct cmd) {
		
		String replyStr = null;
		StringBuilder sb = new StringBuilder();
		StringBuilder readSb = new StringBuilder();
		
		// Strips any embedded CR or LF and appends one CRLF, e.g. "*Serial?\n" is sent as
		// "*Serial?\r\n".
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		
		if (writeSerial(command.getBytes())) {
			boolean replyDone = false;
			// Each pass reads one line; the loop ends when a line ends with ">", or when a read
			// fails, which sets commsError and drops that partial text.
			do {
				readSb.setLength(0);
				if (readSerialLn(readSb)) {
				
					replyStr = readSb.toString();
					
				} else {
									
					cmd.commsError = true;
					replyDone = true;
					replyStr = readSb.toString();
	
				}
				
				if (!replyDone && replyStr != null) {
					sb.append(replyStr);
					if (replyStr.endsWith(">")) {
						replyDone = true;
					}		
				}
				
			} while (!replyDone);
			
			if (sb.length() > 0) {
				
				int lineCount = 1;
				
				// Splits on any line ending, e.g. "*Serial?\r\n12345\r\n>" gives "*Serial?",
				// "12345" and ">"; trailing empty strings are dropped by split.
				String[] textStr = sb.toString().split("\\r\\n|\\n|\\r");
					
					
				if (textStr.length == 0) { //something bad happened
					// Receive failed, probably timed out.
					
					replyDone = true;
					
				} else {
		
					for (String line: textStr) {
						
						// The echo is accepted only as the first line; the sent command ends in
						// CRLF, so a bare echoed command is a prefix of it.
						if (command.startsWith(line) && lineCount == 1) {
							
							//First line matches the sent command, treat it as an echo.
							cmd.probableEcho = line;
							lineCount++;
							
						} else if(line.startsWith("\r\n") && lineCount == 1) {
						
							//Ignore this
						} else {
							
							lineCount++;
								
							// Empty lines are skipped until the first non-empty reply line, then
							// kept.
							if (!cmd.response.isEmpty() || !line.equals("")) { //Skip leading empty lines
								cmd.addReplyStr(line);
							}
							
							// The ">" line itself is stored as the last reply line, and any lines
							// after it are ignored.
							if (line.equals(">")) {
								replyDone = true;
								break;
							}
						}	
					}
				}
			}			
		}
		
	}
	
	/**
	 * Reads byte by byte until the text ends in CR LF or LF CR, ends in such a pair followed by
	 * ">", or is just ">". For example, bytes '1', '\r', '\n' complete a line at length 3. Returns
	 * false as soon as a read gets no byte within the timeout, and leaves any partial text in sb.
	 */
	private boolean readSerialLn(StringBuilder sb) {
		final byte[] oneChar = new byte[1];

		boolean haveLine = false;
		boolean retVal = false;
		do {
			
			int result = port.readBytes(oneChar, oneChar.length);
			if (result <= 0) {
				return false;  //Nothing received.
			}
	
				sb.append((char) oneChar[0]);
				
				int len = sb.length();				
				if(len >= 3) { 
					if (oneChar[0] == '>') {
						haveLine = isCrLf(sb.charAt(len - 3), sb.charAt(len - 2));
					} else {
						haveLine = isCrLf(sb.charAt(len - 2), sb.charAt(len - 1));
					}
				} else if (len >= 2) {
					haveLine = isCrLf(sb.charAt(len - 2), sb.charAt(len - 1));
				} else if (len == 1){
					haveLine = (oneChar[0] == '>');
				}
			retVal = true;		
			
		} while (!haveLine);
		
		return retVal;
		
	}
	
	/**
	 * Accepts either order of the pair: CR then LF, or LF then CR.
	 */
	private boolean isCrLf(char c_2, char c_1) {
		return (c_2 == '\r' && c_1 == '\n') || (c_2 == '\n' && c_1 == '\r');
	}
	
	/**
	 * Reads up to 256 bytes in one call and returns null when none arrive before the timeout; on
	 * success it refreshes lastRXTime.
	 */
	private DeviceDataBuffer readSerial() {
	
		byte[] buffer = new byte[256];
		int result = port.readBytes(buffer, buffer.length);
		
		if (result <= 0) {
			return null;
		}
		
		DeviceDataBuffer ddBuff = new DeviceDataBuffer(result, buffer);
		
		lastRXTime = System.currentTimeMillis();
		
		return ddBuff;
	}
	
	
	/**
	 * Reports success only when the write count equals the full array length.
	 */
	private boolean writeSerial(byte[] bytes) {
		return port.writeBytes(bytes, bytes.length) == bytes.length;
	}
	
}
