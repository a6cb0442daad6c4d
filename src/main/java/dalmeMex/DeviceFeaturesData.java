/*
 * Acts as the JAXB root for device feature settings: a sorted map from keys such as
 * "USB::qtl1079-04" to capability flags, plus last-modified text. The sort order lets filterPrefix
 * and the range search in DeviceInterfaceFeatures find every key that shares a prefix.
 */
package dalmeMex;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name="DeviceFaetures" )
public class DeviceFeaturesData {

	private String lastModified;
	private SortedMap <String, DeviceInterfaceData> featuresData;
	
	public void debug(){
		featuresData = new TreeMap<String, DeviceInterfaceData>();
		// Each array is read in this order: canProgram, canStream, isMultiMode.
		featuresData.put("COM::default", new DeviceInterfaceData(new boolean[]{true, false, false}));
		featuresData.put("USB::default", new DeviceInterfaceData(new boolean[]{true, false, false}));	
		featuresData.put("TCP::default", new DeviceInterfaceData(new boolean[]{true, false, false}));
		featuresData.put("TEL::default", new DeviceInterfaceData(new boolean[]{false, false, false}));
		featuresData.put("REST::default", new DeviceInterfaceData(new boolean[]{false, false, false}));
		featuresData.put("USB::qtl1079-01", new DeviceInterfaceData(new boolean[]{false, false, false}));
		featuresData.put("USB::qtl1079-04", new DeviceInterfaceData(new boolean[]{true, false, false}));
		featuresData.put("COM::qtl1079-01", new DeviceInterfaceData(new boolean[]{true, false, false}));
	}
	
	public String getLastModified() {
		return lastModified;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	public SortedMap<String, DeviceInterfaceData> getFeaturesData() {
		return featuresData;
	}
	public void setFeaturesData(SortedMap<String, DeviceInterfaceData> featuresData) {
		this.featuresData = featuresData;
	}
	
	public SortedMap <String, DeviceInterfaceData> filterPrefix(String prefix){
		if(prefix.length() > 0){
			// The upper bound is the prefix with its last character raised by one. For
			// "USB::qtl1079" that gives "USB::qtl107:", so the exclusive subMap holds exactly the
			// keys that start with the prefix. The result is a live view of featuresData, and an
			// empty prefix returns null.
			char nextLetter = (char) (prefix.charAt(prefix.length() - 1) + 1);
			String end = prefix.substring(0, prefix.length() - 1) + nextLetter;
			return featuresData.subMap(prefix, end);
		}
		return null;
	}
	
}
