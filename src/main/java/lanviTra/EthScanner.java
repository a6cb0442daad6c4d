/*
 * Finds network devices by broadcasting a UDP locate request and decoding each tagged reply into
 * an ETHREST, ETHTCP or ETHTELNET interface for each port the reply advertises. forceScan sends
 * the broadcast and stamps scanStartTime. The scan thread's doScan then calls _scan over and over;
 * each call waits for one reply, decodes it with decodeLocatePacket and the process* helpers, and
 * passes the result to createInterfaces. scannedDevices collects the interfaces seen in the
 * current round and prevScannedDevices holds those known from earlier rounds; once the response
 * window passes, removeDevices drops devices that stayed silent. identify probes one address over
 * all three protocols on worker threads, which queue their results for doScan to register.
 */
package lanviTra;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.CommsInterfaceType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ethernet scanner class
 */

public class EthScanner extends DeviceScannerBase {

	DatagramSocket socket;
	/**
	 * Payload of the locate broadcast, sent as is by forceScan.
	 */
	final String discoveryString = new String(new char[] { 0x44, 0x69, 0x73, 0x63, 0x6F, 0x76, 0x65, 0x72, 0x79, 0x3a
															, 0x20, 0x57, 0x68, 0x6F, 0x20, 0x69, 0x73, 0x20, 0x6F, 0x75
															, 0x74, 0x20, 0x74, 0x68, 0x65, 0x72, 0x65, 0x3f, 0x00
															, 0x0a });
	
	/**
	 * Response window in ms. forceScan sends no new broadcast until it has elapsed, and after it
	 * _scan marks the scan COMPLETE and prunes silent devices. It is also the shortest removal
	 * delay in removeDevices. Being static, it is shared by every instance.
	 */
	private static long minResponseExpiryTimeMs = 20000;
	/**
	 * Written by forceScan and read by the scan thread. It starts at zero, so before the first
	 * broadcast the elapsed time equals the current epoch time and every window check passes.
	 */
	private AtomicLong scanStartTime = new AtomicLong();
	/**
	 * Filled by IdentifyInfo worker threads and drained by doScan on the scan thread, hence the
	 * concurrent queue.
	 */
	ConcurrentLinkedQueue<IdentifyInfo> identifyQueue = new ConcurrentLinkedQueue<IdentifyInfo>();
	

	public EthScanner(String appName) {
		super("EthScanner", appName);
		this.setScanSleepTime(300);
		setContinuousScan(true);
		// If socket creation fails, the stack trace is printed and socket stays null.
		openRXSocket();
	}
	
	
	private boolean openRXSocket() {
		try {
			// Bound to an ephemeral port and used both to send the broadcast and to receive
			// replies, so replies must come back to the port the request left from.
			socket = new DatagramSocket();
			// Bounds each receive to 500 ms, so a _scan call with no reply returns and the loop
			// can see terminate.
			socket.setSoTimeout(500);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Main scan loop
	 */
	@Override
	protected void doScan() {
		scanRunning = true;
		// Each pass receives at most one locate reply, then registers every manually identified
		// device queued so far.
		while (terminate == false && isContinuousScan()) {

			try {
				_scan();
				while (identifyQueue.isEmpty() == false) {
					IdentifyInfo found = identifyQueue.poll(); 
					if (found != null) {
						processIdentifiedDevice(found);
					}
				}
			} catch (Exception e) {
				// Any exception is printed and the loop carries on with the next pass.
				e.printStackTrace();
			}
		}
		scanRunning = false;
	}
	
	
	private void processIdentifiedDevice(IdentifyInfo found) {
		// Manually identified devices go through the same registration path as broadcast replies.
		createInterfaces(found.locateDataBlock, found.idnInfo);
	}


	/*
	 * Broadcast a discovery request (to the locate.address system property, 255.255.255.255 by
	 * default), unless the previous one is still within its response window.
	 */
	@Override
	public void forceScan() {

		// Example: with a broadcast at t=0, a call at t=15000 returns without sending or touching
		// the lists, while a call at t=20001 sends a new broadcast.
		if (calcScanElapsedTime() < minResponseExpiryTimeMs) {
			return;
		}

		setScanState(DeviceScanState.INPROGRESS);
		try {
			socket.setBroadcast(true);
			InetAddress address = InetAddress.getByName(System.getProperty("locate.address", "255.255.255.255"));
			DatagramPacket packet = new DatagramPacket(discoveryString.getBytes(), discoveryString.length(), address,
					locatePort);
			// The last round's list becomes the baseline before sending. createInterfaces matches
			// replies against it and _scan diffs it to find devices that went silent.
			prevScannedDevices = scannedDevices; 
			scannedDevices = new ArrayList<EthInterface>(); // reset this list for the scan.
			socket.send(packet);
			// Stamped only after a successful send; if the send throws, the old stamp remains and
			// the next forceScan is not held back.
			scanStartTime.set(System.currentTimeMillis());

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * UDP port the locate broadcast is sent to.
	 */
	private final int locatePort = 30303;
	
	/*
	 * Receive and process one locate response per call of the scan thread.
	 * Once the response window has expired, drop devices that did not answer.
	 */
	private synchronized void _scan() {
		int i;

		try {
			// 1472 bytes is the largest UDP payload in a 1500-byte Ethernet frame after the
			// 20-byte IP and 8-byte UDP headers.
			byte[] buf = new byte[1472];
			
			for (i = 0; i < buf.length; i++) {
				// Filling with spaces means that when no reply arrives, the trim check below sees
				// an empty string and nothing is decoded.
				buf[i] = (byte) ' ';
			}

			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			// This extra receive runs only when the socket is connected to locatePort; whatever it
			// reads is overwritten by the receive below.
			if (socket.getPort() == locatePort) {
				socket.receive(packet);
			}

			DebugUtil.debugMsgln("Scanning");

			// Do again for 2nd packet 
			for (i = 0; i < buf.length; i++) {
				buf[i] = (byte) ' ';
			}
			packet = new DatagramPacket(buf, buf.length);

			// The timeout is caught here so the expiry check at the end of the method still runs,
			// and buf keeps its spaces.
			try {
				socket.receive(packet);

			} catch (SocketTimeoutException e) {
				// no response this time round
			} 

			if (new String(packet.getData()).trim().length() > 0) {

				// Replies shorter than 35 bytes are ignored, and returning here also skips the
				// expiry check for this call.
				if (packet.getLength() < 35) {
					return;
				}

				//*****************************************
				// we saw device
				//*****************************************
				LocateDataBlock locateDataBlock = new LocateDataBlock();
				IDNInfo idnInfo = new IDNInfo();
				
				// Time from broadcast to this reply; removeDevices gives the device a grace period
				// of twice this value.
				locateDataBlock.prevTimeToLocate = calcScanElapsedTime();
				
				decodeLocatePacket(packet, locateDataBlock, idnInfo);
				
				createInterfaces(locateDataBlock, idnInfo);
			}

		} catch (IOException e) {
			// socket error
			DebugUtil.debugMsgln("Scan receiveUDPPacket: Exception");
		}
		
		long elapsedTime = calcScanElapsedTime(); 
		// Once past the window, this branch runs on every call, marking the scan COMPLETE. The
		// EthInterface.listNeDiff result of the previous and current lists is handed to
		// removeDevices as the devices that went silent.
		if (elapsedTime > minResponseExpiryTimeMs) {
			setScanState(DeviceScanState.COMPLETE);
			removedDevices = EthInterface.listNeDiff(prevScannedDevices, scannedDevices);
			removeDevices(removedDevices, elapsedTime);
		}
	}
	
	
	private long calcScanElapsedTime() {
		// Before the first forceScan this is the whole epoch time, because scanStartTime starts at
		// 0.
		return System.currentTimeMillis() - scanStartTime.get();
	}
	
	/**
	 * Interfaces that answered since the latest broadcast.
	 */
	private List<EthInterface> scannedDevices = new ArrayList<EthInterface>();
	/**
	 * Null until the first forceScan, which must run before createInterfaces or the expiry branch
	 * of _scan reads it.
	 */
	private List<EthInterface> prevScannedDevices = null;
	/**
	 * Most recently computed list of silent devices, passed to removeDevices.
	 */
	private List<EthInterface> removedDevices = null;


	/**
	 * Process any devices that have timed out in the current scan
	 * 
	 * @param removedDevices list of removed devices
	 * @param elapsedTime current scan time
	 */
	private void removeDevices(List<EthInterface> removedDevices, long elapsedTime) {
		// Removals are collected and applied after both loops finish, so the detected-device list
		// is not modified during the nested iteration.
		List<EthInterface> toDelete = new ArrayList<EthInterface>();
		for(EthInterface rCi : removedDevices) {
			for(CommsInterfaceBase dCi : getDetectedDevicesList()) {
				EthInterface cie = (EthInterface) dCi;
				// Manually identified interfaces are never timed out here. Every matching
				// non-manual interface is flagged pendingResponseTimeout, even when its removal
				// time has not arrived yet.
				if ((cie.isManualIdentify() == false) && (rCi.matches(cie))) {
					cie.pendingResponseTimeout = true;
					// Grace period is the larger of the window and twice the device's last reply
					// time. Example: a reply after 3000 ms gives 6000, so 20000 is used; a reply
					// after 15000 ms gives 30000, so removal waits until 30 s after the broadcast.
					long removeTime = cie.getLocateDataBlock().prevTimeToLocate * 2 < minResponseExpiryTimeMs 
										? minResponseExpiryTimeMs : cie.getLocateDataBlock().prevTimeToLocate * 2;
					if (removeTime  <= elapsedTime) {
						// Dropped from the baseline so later calls do not report it again, and a
						// later reply from it counts as a new device.
						prevScannedDevices.remove(rCi);
						toDelete.add(cie);
					}
				}
			}
		}
		for (EthInterface dCi : toDelete) {
			removeFromDeviceList(dCi);
		}
	}


	/**
	 * Find a matching comms interface from the locate data
	 * 
	 * @param prevScannedDevices known scanned devices
	 * @param locateDataBlock locate info from eth device
	 * @param commsType type of interface
	 * @return reference to found interface or null
	 */
	private EthInterface findByLocateInfo(List<EthInterface> prevScannedDevices, LocateDataBlock locateDataBlock, CommsInterfaceType commsType) {
		EthInterface retVal = null;
		for (EthInterface cie : prevScannedDevices) {
			
			// Returns the first match only, or null when the list has none.
			if (cie.matches(locateDataBlock, commsType)) {
				retVal = cie;
				break;
			}
		}
		return retVal;
	}
	
	
	
	private void createInterfaces(LocateDataBlock locateDataBlock, IDNInfo idnInfo) {

		// A reply flagged as malformed during decoding creates no interfaces.
		if  (locateDataBlock.packetError == true) {
			return;
		}

		List<EthInterface> newDevices = null;

		// Each advertised port is handled on its own. A known interface is reused and has its
		// timeout flag cleared; otherwise a new one is built with an IO object for the advertised
		// IP and port string.
		if ((locateDataBlock.hasRestPort())) {
			EthInterface ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHREST);
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				scannedDevices.add(ci);
			} else {
				EthInterface cie = new EthInterface( CommsInterfaceType.ETHREST, locateDataBlock, idnInfo, appName);							
				Rest_IO io = new Rest_IO( locateDataBlock.getIpAddr(), idnInfo.getPortAsInt( locateDataBlock.getRestPortStr()));
				cie.setEth_IO(io);
				scannedDevices.add(cie);				
			}
		}
		
		if ((locateDataBlock.hasTCPPort())) {
			EthInterface ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHTCP);
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				scannedDevices.add(ci);				
			} else {
				EthInterface cie = new EthInterface( CommsInterfaceType.ETHTCP, locateDataBlock, idnInfo, appName);							
				TCP_IO io = new TCP_IO( locateDataBlock.getIpAddr(), idnInfo.getPortAsInt( locateDataBlock.getTcpPortStr() ));
				cie.setEth_IO(io);
				scannedDevices.add(cie);				
			}
		}

		if ((locateDataBlock.hasTelnetPort())) {
			EthInterface ci = findByLocateInfo(prevScannedDevices, locateDataBlock, CommsInterfaceType.ETHTELNET);
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				scannedDevices.add(ci);				
			} else {
				EthInterface cie = new EthInterface( CommsInterfaceType.ETHTELNET, locateDataBlock, idnInfo, appName);							
				Telnet_IO io = new Telnet_IO( locateDataBlock.getIpAddr(), idnInfo.getPortAsInt( locateDataBlock.getTelnetPortStr() ));
				cie.setEth_IO(io);
				scannedDevices.add(cie);
			}
		}
		
		// If the baseline is empty, everything seen this round is new; if this round saw nothing,
		// nothing is new; otherwise the listNeDiff result is taken as new.
		if (prevScannedDevices.isEmpty()) {
			newDevices = scannedDevices;
		} else if (scannedDevices.isEmpty()){
			newDevices = null;
		} else {
			newDevices = EthInterface.listNeDiff(scannedDevices, prevScannedDevices);				
		}				

		if ( newDevices != null) {
			for (EthInterface cI: newDevices) {
				// Each new interface is queried for its details and then flagged valid.
				getInterfaceInformation(cI);
				cI.isValid = true; 
			}
		}

		// check device valid flag
		if ((newDevices != null) && (newDevices.size() > 0)) {
			for (EthInterface cI: newDevices) {
				if (cI.isValid) {
					// Adding to the baseline makes later replies in the same round match this
					// interface instead of creating a duplicate.
					prevScannedDevices.add(cI);
					addToDeviceList(cI);
				} else {
					scannedDevices.remove(cI);
				}
			}
		}
	}




	/**
	 * Each field starts with a one-byte code and ends at CR LF. Code 0x01 stops decoding; 0x02 and
	 * 0x05 carry fixed 6- and 4-byte binary values; the others carry text. Java bytes are signed,
	 * so case -128 is code 0x80 and -118 is 0x8A. Decoding stops at packetLen or when packetError
	 * is set.
	 */
	private void decodeLocatePacket(DatagramPacket receivedPacket,
			LocateDataBlock locateDataBlock, IDNInfo idnInfo) {
		byte[] paktBuf = receivedPacket.getData();
		int packetLen = receivedPacket.getLength();
		byte code;
		byte[] temp;
		String byteToStr;
		int dataCnt = 0;
		int i = 0;
		int legacyHeaderFieldCount = 0;
		
		while ((dataCnt < packetLen) && (locateDataBlock.packetError == false)) {

			// Hex form of the field code, used only in the debug messages.
			String packetId = "(0x" + Integer.toHexString(paktBuf[dataCnt] & 0xff) + ") ";

			code = paktBuf[dataCnt];
			switch (code) {

			case 0x01: // stop decoding here
				return;

			case 0x02:
				dataCnt = processMACAddress(dataCnt, paktBuf, locateDataBlock);
				break;

			case 0x03: // MAC type
				dataCnt = processMACType(dataCnt, paktBuf, locateDataBlock);
				break;

			case 0x04: // host name
				dataCnt = processHostName(dataCnt, paktBuf, locateDataBlock);
				break;

			case 0x05: // IP address
				dataCnt = processIP4Address(dataCnt, paktBuf, locateDataBlock);
				break;

			case -128: // FW version
				dataCnt++;
				temp = new byte[32];
				i = 0;
				// Copies bytes until the current byte is CR or the next byte is LF; a value longer
				// than temp sets packetError. The unused zero tail of temp is removed by trim.
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}

					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setFw(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			case -127: // bootloader version
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				
				byteToStr = new String(temp).trim();
				idnInfo.setBootLoader(byteToStr);
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;
				
			case -126: // FPGA version
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setFpga_1(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);

				break;
				
			case -125: // Serial Number
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setSerialNo(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			case -124: // REST Port
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setRestPortStr(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			case -123: // TCP Port
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setTcpPortStr(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;
				
			case -122: // Enclosure serial number
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setEnclosureSerialNo(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			case -121: // Enclosure position
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setEnclosurePosition(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			case -120: // Alias
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((paktBuf[dataCnt] != 0x0d)
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setAlias(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);

				break;

			case -119: // Product string
				dataCnt++;
				// The product string allows 64 bytes, twice the limit of the other text fields.
				temp = new byte[64];
				i = 0;
				while ((paktBuf[dataCnt] != 0x0d)
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				
				byteToStr = new String(temp);
				idnInfo.setProdString(byteToStr.trim());
				
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);

				break;

			case -118: // Telnet Port
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while (((paktBuf[dataCnt] != 0x0d))
						&& (paktBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) {
						locateDataBlock.packetError = true;
						break;
					}
					temp[i++] = paktBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setTelnetPortStr(byteToStr.trim());
				
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				
				break;

			default:
				// The first unknown code restarts the scan from offset 0 and skips past the first
				// two LF-terminated lines, so decoding resumes right after the second LF. With
				// fewer than two LFs the method returns with nothing decoded.
				if (legacyHeaderFieldCount == 0) {
					// skip the two legacy header lines
					dataCnt = 0;
					while (dataCnt < packetLen && legacyHeaderFieldCount < 2) {
						if (paktBuf[dataCnt] == 0x0a) {
							legacyHeaderFieldCount += 1;
						}
						
						dataCnt++;
					}
					
					if (legacyHeaderFieldCount != 2) {
						return;
					}
					
					break;
				}

				// if getting here then is not a valid packet, abort processing
				locateDataBlock.packetError = true;
				break;
			}

			//	skip to next line
			if (paktBuf[dataCnt] == 0x0d) {
				dataCnt++;
			}
			if (paktBuf[dataCnt] == 0x0a) {
				dataCnt++;
			}
		}
	}


	/**
	 * Process IP4 Address field
	 */
	private int processIP4Address(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
		
		byte[] temp;
		int i;
		temp = new byte[4];
		i = 0;
		// Skips the code byte and reads exactly four raw bytes with no terminator.
		dataCnt += 1;
		while (i < 4) {
			temp[i++] = paktBuf[dataCnt++];
		}
		if (temp.length > 0) {
			StringBuilder sb = new StringBuilder(22);
			for (byte b : temp) {
			    if (sb.length() > 0) {
			    	sb.append('.');
			    }
			    sb.append(String.format("%d", b & 0xff));
			}
			
			locateDataBlock.setIpAddr(sb.toString());
		}
		return dataCnt;
	}


	/**
	 * Process host name field
	 */
	private int processHostName(int dataCnt, byte[] paktBuf,
			LocateDataBlock locateDataBlock) {
		byte[] temp;
		int i;
		// Host names are limited to 16 bytes. substring(0, i) keeps only the bytes actually
		// copied, and nothing is stored when the field overflows.
		temp = new byte[16];
		i = 0;
		dataCnt += 1;
		while ((paktBuf[dataCnt] != 0x0d)
				&& (paktBuf[dataCnt + 1] != 0x0a)) {
			if (i >= temp.length) {
				locateDataBlock.packetError = true;
				break;
			}
			temp[i++] = paktBuf[dataCnt++];
		}
		if (locateDataBlock.packetError == false) {
			String byteToStr = new String(temp);
			byteToStr = byteToStr.substring(0, i);
			locateDataBlock.setHostName(byteToStr);
		}
		return dataCnt;
	}


	/**
	 * Process MAC type
	 */
	private int processMACType(int dataCnt, byte[] paktBuf,
			LocateDataBlock locateDataBlock) {
		byte[] temp;
		int i;
		// Same 16-byte limit and truncation to the copied bytes as the host name.
		temp = new byte[16];
		dataCnt += 1;
		i = 0;
		while ((paktBuf[dataCnt] != 0x0d)
				&& (paktBuf[dataCnt + 1] != 0x0a)) {
			if (i >= temp.length) {
				locateDataBlock.packetError = true;
				break;
			}
			temp[i++] = paktBuf[dataCnt++];
		}
		if (locateDataBlock.packetError == false) {
			String byteToStr = new String(temp);
			byteToStr = byteToStr.substring(0, i);
			locateDataBlock.setMacType(byteToStr);
		}
		return dataCnt;
	}


	/**
	 * Process MAC address
	 */
	private int processMACAddress(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
		byte[] temp;
		int i;
		
		temp = new byte[6];
		// Reads exactly six raw bytes after the code byte, with no terminator.
		dataCnt += 1;
		for (i = 0; i < 6; i ++) {
			if (i >= temp.length) {
				locateDataBlock.packetError = true;
				break;
			}
			temp[i] = paktBuf[dataCnt++];
		}
		
		if ((temp.length > 0) && (locateDataBlock.packetError == false)){
			StringBuilder sb = new StringBuilder(22);
			for (byte b : temp) {
			    if (sb.length() > 0) {
			    	sb.append(':');
			    }
			    // The x conversion prints a Byte as unsigned, so bytes 00 1A FF give "00:1a:ff"
			    // and so on for all six.
			    sb.append(String.format("%02x", b));
			}
			
			locateDataBlock.setMacAddress(sb.toString());
		}
		return dataCnt;
	}
	
	
	/**
	 * Used to start an IP identify and wait for response
	 */
	class IdentifyInfo implements Runnable {
		boolean found = false;
		IDNInfo idnInfo;
		LocateDataBlock locateDataBlock;
		final EthIOBase ethIOBase; 
		/**
		 * Created along with the object and started by the constructor, so run begins as soon as
		 * the object is built.
		 */
		protected Thread thread = new Thread(this);
		CmdStruct serialNoCmd = new CmdStruct("*Serial?");
		CmdStruct idnCmd = new CmdStruct("*idn?");
		
		IdentifyInfo(final EthIOBase ethIOBase) {
			this.ethIOBase = ethIOBase;
			thread.setName("ID " + ethIOBase.getCommsType().getAlt1Text() + " " + ethIOBase.ipAddress);
			thread.start();
		}

		@Override
		public void run() {
			
			// Opens the connection, sends a serial-number query and an identity query, then closes
			// it. A result counts only if neither command had a comms error, the serial reply has
			// exactly two entries, and the identity reply has more than two.
			if (ethIOBase.open()) {
				ethIOBase.executeCommand(serialNoCmd);
				ethIOBase.executeCommand(idnCmd);
				ethIOBase.close();
				if ((serialNoCmd.commsError == false) && (serialNoCmd.response.size() == 2) 
						&& (idnCmd.commsError == false) && (idnCmd.response.size() > 2)) {
					// Builds the locate data from the connection itself and marks it manual, which
					// keeps removeDevices from timing it out.
					locateDataBlock = new LocateDataBlock();
					locateDataBlock.setPort(ethIOBase.getCommsType(), ethIOBase.port);
					locateDataBlock.setIpAddr(ethIOBase.remoteIPAddress.getHostAddress());
					locateDataBlock.setHostName(ethIOBase.remoteIPAddress.getHostName());
					locateDataBlock.setManualIdentify(true);
					idnInfo = new IDNInfo(idnCmd.response);
					String sNo = serialNoCmd.response.get(0).trim();
					// A serial number without the fixed prefix gets it prepended, so "12345"
					// becomes the prefix followed by "12345".
					if (sNo.startsWith("QTL") == false) {
						sNo = "QTL" + sNo;
					}
					
					idnInfo.setSerialNo(sNo);
					// Queued rather than registered here, so createInterfaces runs on the scan
					// thread inside doScan.
					identifyQueue.add(this);
				}
			}
			
		}
		
	}
	
	
	/**
	 * Try to locate by IP address for all protocols. 
	 * Results are queued asynchronously by the identify threads.
	 * 
	 * @param address IP 
	 * @return always false
	 */
	public boolean identify(String address) {
		// Starts three probes, each on its own thread: REST on port 80, TCP on 9760 and Telnet on
		// 23. The method returns before any of them finishes.
		new IdentifyInfo(new Rest_IO(address, 80));
		new IdentifyInfo(new TCP_IO(address, 9760));
		new IdentifyInfo(new Telnet_IO(address, 23));
				
		return false;
	}

	
	@Override
	public int getScanTimeout() {
		// The window of 20000 ms fits in an int.
		return (int) minResponseExpiryTimeMs;
	}

}
