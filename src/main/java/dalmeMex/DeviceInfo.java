/*
 * Stores device identity as text pairs parsed from command replies, with keys taken from
 * DeviceInfoField or from the reply itself.
 */
package dalmeMex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfo {

	Map<String, String> deviceInfoMap = new HashMap<String, String>();
	
	public void addIDN(List<String> response) {

		// IDN replies are used only when they have more than two lines. Each line is split on ':'
		// and only the first two parts are kept, so "Name : abc" stores "Name"→"abc", and a line
		// with no colon stores its key with "".
		if (response != null && response.size() > 2){
			for (String str : response){
				String[] fields = str.split(":");
				if (fields.length > 1){
					deviceInfoMap.put(fields[0].trim(), fields[1].trim());
				}
				else {
					deviceInfoMap.put(fields[0].trim(), "");
				}
			}
		}
	}

	public void addSerialNo(List<String> response) {
		
		// Only a reply of exactly two lines is used, and its first line is the serial, stored
		// under "Serial?" with "QTL" added if missing.
		if (response != null && response.size() == 2){
			String sNo = response.get(0);
           
            if (!sNo.toLowerCase().startsWith("qtl"))
            {
            	sNo = "QTL" + sNo;
            }
            deviceInfoMap.put(DeviceInfoField.strKeySerial.getText(), sNo);
		}
	}

	public String valueOf(DeviceInfoField key){
		return valueOf(key.getText());
	}
	
    /**
     * Returns null when the key was never stored.
     */
    public String valueOf(String keyStr){
		String retVal = null;
		if(deviceInfoMap.containsKey(keyStr)){
			retVal = deviceInfoMap.get(keyStr);
		}
		return retVal;
	}
    
    public void setValue(DeviceInfoField key, String value){
    	setValue(key.getText(), value);
    }
    
    public void setValue(String keyStr, String value){
		deviceInfoMap.put(keyStr, value);
	}
	
	public void addBootloader(float bootVersion) {
		setValue(DeviceInfoField.strKeyBootloader, Float.toString(bootVersion));		
	}

}
