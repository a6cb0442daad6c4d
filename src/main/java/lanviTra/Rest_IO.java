package lanviTra;

import com.elsano.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceType;
import dalmeMex.IFCommsIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*
 * Typical data excahnge profile :-
 * 
 * GET /conf1 HTTP/1.1 			[command type][command]  protocol
 * Host: 192.168.1.10 			[Host]
 * User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:43.0) [Mozilla browser details]
 * Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*;q=0.8
 * Accept-Language: null
 * Accept-Encoding: gzip, deflate
 * DNT: 1							// Do Not Track
 * Connection: keep-alive
 * 									[cr]
 * 
 * Return format :-
 * HTTP/1.1 200 OK
 * Server: SNAP HTTP Server 1.3.3 (Sep 7 2015)
 * Content-Length: 28
 * Cache-Control: private, must-revalidate
 * Content-Type: text/html; charset="iso-8859-1"
 * Expires: 0
 * 								[cr]
 * idn:-:--?s?xff:Harmony 088-2718-A01
 */

public class Rest_IO extends EthIOBase implements IFCommsIO {

	public static final String interfaceOptionStr = CommsInterfaceType.ETHREST.getAlt1Text();
	private static final int defaultPort = 80;
	/**
	 * Applied as the read timeout, so a device that stops answering ends the read after 5 seconds
	 * with an IOException.
	 */
	private int deviceTimeout = 5000;	/* 5 second timeout on socket waits */
	  
	public Rest_IO(String ipAddr, int portAsInt) {
	    super.setCommsType(CommsInterfaceType.ETHREST);
	    ipAddress = ipAddr;
	    port = portAsInt;
	}
	
	 @Override
	public boolean open() {
		 return true;
	}

	@Override
	public boolean close() {
		 return true;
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
		// unused
	}

	@Override
	public void forceClose() {
		// unused
	}

	@Override
	public void lockDevice() {
		// unused
	}

	@Override
	public void unlockDevice() {
		// unused
	}

	@Override
	public void forceLockFlag(boolean value) {
		// unused
	}
	
	@Override
	public void executeCommand(CmdStruct cmd) {
		Socket socket =null;
		// Port precedence: the override first, then the instance port, then 80; -1 means unset at
		// each level.
		int port = this.overridePort;	// override value, so we can address another port
		if (port == -1) {
			port = this.port;		// use default port for cmd type
		}
		if (port == -1) {
			port = defaultPort;			// no port defined, use REST default
		}
		
		cmd.clearResponseFields();
		// The response is cleared first, so a failed command returns only the error lines added
		// below.
		cmd.backEndDeviceHandler = interfaceOptionStr;
		
		try {
			socket = new Socket( InetAddress.getByName(ipAddress), port);
			socket.setSoTimeout(deviceTimeout);
			
			/* Decode the ip address first device address if not already done */
			if (remoteIPAddress == null) {
				remoteIPAddress = socket.getInetAddress();
			}
			
			/* setup the delivery pipe */
			PrintWriter pw = new PrintWriter(socket.getOutputStream());
		
			/* remove any spaces in comand string and load the header */
			String command = cmd.command.replace(" ", "%20");
			pw.print(	"GET /" + command + " HTTP/1.1\r\n" + 	"Host: " + ipAddress + "\r\n" +	
					"User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:43.0) Gecko/20100101 Firefox/43.0\r\n" +
					"Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n" +
					"Accept-Language: null\r\n" + "Accept-Encoding: gzip, deflate\r\n" + "DNT: 1\r\n" +
					"Connection: close\r\n" + "\r\n" );
			pw.flush();
			
			/* Try to read the reply */
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				try {
					boolean headerSkipped = false;
					String replyLine;
					// Reads until the server closes the stream, as the request asks it to, so the
					// loop ends on close or on the socket timeout, not on Content-Length.
					while((replyLine = br.readLine()) != null) {
						if (headerSkipped) {
							cmd.response.add(replyLine);
						}				
						// The first blank line ends the header; it is not stored, but blank lines
						// after it are kept in the response.
						if (replyLine.equals("")) {
							headerSkipped = true;
						}
					}
				} finally {
					br.close();
				}
			} catch (IOException e) {
				DebugUtil.debugMsgln("Send Packet Fail");
				cmd.addReplyStr("Send Packet Fail\n\r");
				cmd.addReplyStr(">");
				cmd.commsError = true;		
			}
		} catch (UnknownHostException e) {
			DebugUtil.debugMsgln("Host Not Found");
			cmd.addReplyStr("Host Not Found\n\r");
			cmd.addReplyStr(">");
			cmd.commsError = true;
		} catch (IOException e) {
			DebugUtil.debugMsgln("Create Socket Fail");
			cmd.addReplyStr("Create Socket Fail\n\r");
			cmd.addReplyStr(">");
			cmd.commsError = true;
		}
	}

	@Override	// not supported by REST interface
	public void executeBinaryCommand(CmdStruct cmd) {

	}

	@Override	// not supported by REST interface
	public void executeBulkDataCommand(CmdStruct cmd) {

	}
	
	@Override
	public boolean enterBootMode() {
		return false;
	}
}
