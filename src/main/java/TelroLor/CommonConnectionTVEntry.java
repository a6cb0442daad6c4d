/*
 * Holds one device row for the connection table: serial number, description and selected
 * connection as JavaFX string properties, plus every connection option the device was seen on. The
 * constructor takes the first interface, and addConOption merges later interfaces for the same
 * device, keeping options in enum order and pointing the selected connection at the first.
 * getIface maps an option name back to its stored interface, and getDeviceSpecifier joins a
 * connection with the unprefixed serial.
 */
package TelroLor;

import bravaRa.BravaRa;

import dalmeMex.CommsInterfaceBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CommonConnectionTVEntry {
	// Setup a logger for this class
	private final static Logger logger = Logger.getLogger(BravaRa.class.getName());

	private StringProperty serialNo;
	private StringProperty description;
	private StringProperty connection;
	private ObservableList<ConnectionOptions> conOptsList = FXCollections.observableArrayList();
	
	/**
	 * ConnectionOptions.valueOf throws IllegalArgumentException when connType is not an exact
	 * constant name; a valid name with no stored interface returns null.
	 */
	public CommsInterfaceBase getIface(String connType) {
		ConnectionOptions co = ConnectionOptions.valueOf(connType);
		if(this.conFeatures.containsKey(co))
			return this.conFeatures.get(co).iface;
		else
			return null;	
	}
	
	
	/**
	 * Wraps the interface reached through one connection option; conFeatures keeps one per option.
	 */
	static class ConnectionFeatures {
		public final CommsInterfaceBase iface;

		public ConnectionFeatures(final CommsInterfaceBase iface) {
			this.iface = iface;
		}
	}

	private Map<ConnectionOptions, ConnectionFeatures> conFeatures = new HashMap<ConnectionOptions, ConnectionFeatures>();

	private boolean isValid = false;

	/**
	 * The serial, description and connection text all come from this first interface, which also
	 * becomes the first option.
	 */
	public CommonConnectionTVEntry(final CommsInterfaceBase iface) {
		serialNo = new SimpleStringProperty(iface.getCommsSerialNo());
		description = new SimpleStringProperty(iface.getProductStr());
		connection = new SimpleStringProperty(iface.getInterfaceAsString());
		addConOption(iface);

	}

	//Get a device specifier based on the current connection
	public String getDeviceSpecifier(String connection){
		// With null, the row's currently selected connection is used; the serial is taken raw,
		// without the QTL prefix, so connection A and serial 123 give A::123.
		if(connection == null)
			return getConnection() + "::" + getRawSerialNo();
		else 
			return connection + "::" + getRawSerialNo();
	}
	
	private String getRawSerialNo() {
		return serialNo.get();
	}
	
	public String getSerialNo() {
		String s = serialNo.get();
		// The check ignores case, so 123 shows as QTL123 while qtl9 stays qtl9.
		if (s.toLowerCase().startsWith("qtl")) {
			return s;
		} else {
			return ("QTL" + s);
		}
	}

	public StringProperty getSerialNoProperty() {
		return serialNo;
	}

	public void setSerialNo(final String serialNo) {
		if (serialNo == null) {
			this.serialNo.set("");
		} else {
			this.serialNo.set(serialNo);
		}
	}

	public String getDescription() {
		return description.get();
	}

	public StringProperty getDescriptionProperty() {
		return description;
	}

	public void setDescription(final String description) {
		this.description.set(description);
	}

	public String getConnection() {
		return connection.get();
	}

	public StringProperty getConnectionProperty() {
		return connection;
	}

	public void setConnection(final String connection) {
		this.connection.set(connection);
	}

	public void addConOption(CommsInterfaceBase iface) {
		// Only the first interface seen for an option code is stored; a later one with the same
		// code is ignored.
		ConnectionOptions co = ConnectionOptions.getByCode(iface.getInterfaceAsString());
		if (!conFeatures.containsKey(co)) {
			ConnectionFeatures cf = new ConnectionFeatures(iface);
			conFeatures.put(co, cf);
		}
		if (!this.conOptsList.contains(co)) {
			// A single option needs no sort and keeps the connection set by the constructor; once
			// there are more, the list is sorted and the selected connection jumps to the first
			// option.
			if (this.conOptsList.size() == 0) {
				this.conOptsList.add(co);
			} else {
				this.conOptsList.add(co);
				this.sortConOptions();
				this.setConnection(this.conOptsList.get(0).getText());
			}
		}
	}

	/**
	 * Returns true when no options are left. conFeatures is not changed, so getIface still finds
	 * the removed option; a row showing the removed option moves to the first one left.
	 */
	public boolean removeConOption(String code) {
		this.conOptsList.remove(ConnectionOptions.getByCode(code));
		if (this.conOptsList.isEmpty()) {
			return true;
		} else {
			if (!this.conOptsList.contains(ConnectionOptions.getByCode(getConnection())))
				this.setConnection(this.conOptsList.get(0).getText());
			return false;
		}
	}

	static class ConnectionPriorityComparator implements Comparator<ConnectionOptions> {
		@Override
		public int compare(ConnectionOptions arg0, ConnectionOptions arg1) {
			// Orders options by enum declaration position, so earlier-declared constants sort
			// first.
			if (arg0.ordinal() < arg1.ordinal()) {
				return -1;
			} else if (arg0.ordinal() > arg1.ordinal()) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	public void sortConOptions() {
		Collections.sort(this.conOptsList, new ConnectionPriorityComparator());
	}

	ObservableList<ConnectionOptions> getConOptsList() {
		return this.conOptsList;
	}

	void setConOptsList(ObservableList<ConnectionOptions> conOptsList) {
		this.conOptsList = conOptsList;
	}

	public boolean isValid() {
		return isValid;
	}
}
