/*
 * Collects a located unit's network identity (MAC address and type, host name, IP address and
 * per-interface port strings) and copies it into a shared details map through mergeLocateInfo. The
 * text fields start out holding fixed label strings and keep them until a setter replaces them.
 * The three port strings start null. setPort fills whichever port matches the comms interface in
 * use, and the has...Port checks report which ports have been filled.
 */
package lanviTra;

import dalmeMex.CommsInterfaceType;

import java.util.List;
import java.util.Map;

public class LocateDataBlock  extends MapableData {
	
	/**
	 * Until its setter runs, each of these holds label text, and mergeLocateInfo passes that text
	 * on as the value.
	 */
	private  String macAddress = "MAC-Address - ";
	private  String macType = "MAC-Type - ";
	private  String hostName = "Hostname - ";
	private  String ipAddr = "IP Addresses";
	private  String tcpPortStr;
	private  String restPortStr;
	private  String telnetPortStr;
	String multicastAddr = "Multicast Listeners";
	String defaultRouter = "Deafult Router";
	String defaultGateway = "Deafult Gateway";
	String harmonyNodeName = "Harmony";
	public boolean packetError = false;
	public long prevTimeToLocate;
	private boolean manualIdentify = false;		// flag to highlight if instance is from auto or manual locate.
	
	
    public LocateDataBlock() {
	}

	  
    String getMacAddress() {
		return macAddress;
	}

	void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	String getMacType() {
		return macType;
	}

	void setMacType(String macType) {
		this.macType = macType;
	}

	String getHostName() {
		return hostName;
	}

	void setHostName(String hostName) {
		this.hostName = hostName;
	}

	String getIpAddr() {
		return ipAddr;
	}

	void setIpAddr(String receivedIPAddr) {
		// Surrounding whitespace is trimmed before storing; a null argument throws
		// NullPointerException.
		this.ipAddr = receivedIPAddr.trim();
	}
	
	private boolean hasPort(String portStr) {
		 // This is only a null test, so any string counts as a port, even an empty or non-numeric
		 // one.
		 return portStr != null;
	}
	
	public boolean hasTCPPort() {
		return hasPort(getTcpPortStr());
	}

	public boolean hasRestPort() {
		return hasPort(getRestPortStr());
	}
	  
	public boolean hasTelnetPort() {
		return hasPort(getTelnetPortStr());
	}
	  
	public String getTcpPortStr() {
		return tcpPortStr;
	}

	public void setTcpPortStr(String tcpPortStr) {
		this.tcpPortStr = tcpPortStr;
	}

	public String getRestPortStr() {
		return restPortStr;
	}

	public void setRestPortStr(String restPortStr) {
		this.restPortStr = restPortStr;
	}

	public String getTelnetPortStr() {
		return telnetPortStr;
	}

	public void setTelnetPortStr(String telnetPortStr) {
		this.telnetPortStr = telnetPortStr;
	}

	/* Merge data into the details struct */
	public void mergeLocateInfo(Map<String, String> details, List<String> detailsConflicts) {
		// The port entries pass null for any interface whose port was never set.
		setDetailsValue("MACAddress", getMacAddress(), details, detailsConflicts);
		setDetailsValue("MACType", getMacType(), details, detailsConflicts);
		setDetailsValue("HostName", getHostName(), details, detailsConflicts);
		setDetailsValue("IPAddress", getIpAddr(), details, detailsConflicts);
		setDetailsValue("TCPPort", getTcpPortStr(), details, detailsConflicts);
		setDetailsValue("RestPort", getRestPortStr(), details, detailsConflicts);
		setDetailsValue("TelnetPort", getTelnetPortStr(), details, detailsConflicts);
	}
	
	/**
	 * Sets port based on current comms interface.
	 */
	public void setPort(CommsInterfaceType commsType, int port) {
		// The port is stored as its decimal text, so 8080 becomes "8080".
		String portStr = Integer.toString(port);
		switch (commsType) {
		case ETHREST :
			setRestPortStr(portStr);
			break;
		case ETHTCP :
			setTcpPortStr(portStr);
			break;
		case ETHTELNET:
			setTelnetPortStr(portStr);
			break;
		// Any other interface type leaves all three ports unchanged.
		default:
			break;
		}
	}
	
	public boolean isManualIdentify() {
		return manualIdentify;
	}

	public void setManualIdentify(boolean manualIdentify) {
		this.manualIdentify = manualIdentify;
	}
}
