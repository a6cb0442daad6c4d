/*
 * Holds three capability flags that default to false. The copy constructor and apply both copy all
 * three, so apply fully overwrites whatever a lower-priority source had set.
 */
package dalmeMex;

import javax.xml.bind.annotation.XmlTransient;

public class DeviceInterfaceData {

	public boolean canStream = false;
	public boolean canProgram = false;
	public boolean isMultiMode = false;
	
	public DeviceInterfaceData(){}
	
	public DeviceInterfaceData(boolean[] features){
		setFeatures(features);
	}
	
	public DeviceInterfaceData(DeviceInterfaceData did){
		canStream = did.canStream;
		canProgram = did.canProgram;
		isMultiMode = did.isMultiMode;
	}
	
	@XmlTransient
	private void setFeatures(boolean[] features){
		this.canProgram = features[0];
		this.canStream = features[1];
		this.isMultiMode = features[2];
	}
	
	public void apply(DeviceInterfaceData did){
		canStream = did.canStream;
		canProgram = did.canProgram;
		isMultiMode = did.isMultiMode;
	}
}
