/*
 * Carries the connection dialog's result: the chosen interface, an exit flag set on close or
 * cancel, and the selected device text.
 */
package TelroLor;

import dalmeMex.CommsInterfaceBase;

import javafx.beans.property.SimpleStringProperty;

public class CommonConnectionScreenData {
	public CommsInterfaceBase selectedInterface;
	public boolean exitRequested = false;
	public SimpleStringProperty selectedDevice = new SimpleStringProperty("");

	public void clear() {
		selectedDevice.set("");
	}
}
