/*
 * Exposes decoded EEPROM properties by name. XML binding fills decodeProperty, and each getter
 * first rebuilds the private map from that list, so a non-empty list overrides values put in by
 * hand. The setters write straight into the map. setByName replaces the map and drops the list, so
 * the new map survives later getter calls. dummyDecode relies on the list being null, so its three
 * values stay readable.
 */
package fendeVo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

public class ElementEepromDecode {
	
	@XmlElement(name="DecodeProperty")
	public List<EepromDecodeProperty> decodeProperty;
	
	/**
	 * The getters refill this map from decodeProperty. When that list is null or empty, values
	 * from the setters or setByName are kept; setByName drops the list so that they are.
	 */
	private HashMap<String,String> properties = new LinkedHashMap<String,String>();
	
	/**
	 * A null or empty list leaves the map as it is. Otherwise the map is cleared and refilled in
	 * list order, so for a duplicate name the last value wins.
	 */
	private void buildPropertyMap()
	{
		if (decodeProperty == null || decodeProperty.size() <= 0) return;
		properties.clear();
		for (EepromDecodeProperty ep: decodeProperty) properties.put(ep.Name, ep.Value);
	}
	
	public String getVendorName() 
	{
		buildPropertyMap();
		return properties.get("VendorName");
	}
	
	public void setVendorName(String vendorName) 
	{
		properties.put("VendorName",vendorName);
	}
	
	public String getVendorPart() 
	{
		buildPropertyMap();
		return properties.get("VendorPart");
	}
	
	public void setVendorPart(String vendorPart) 
	{
		properties.put("VendorPart",vendorPart);
	}
	
	public String getVendorSerial() 
	{
		buildPropertyMap();
		return properties.get("VendorSerial");
	}
	
	public void setVendorSerial(String vendorSerial) 
	{
		properties.put("VendorSerial",vendorSerial);
	}
	
	public static ElementEepromDecode dummyDecode ()
	{
		ElementEepromDecode dummy = new ElementEepromDecode();
		dummy.setVendorName("none");
		dummy.setVendorPart("CAB-0001");
		dummy.setVendorSerial("SER-0001");
		return dummy;
	}
	

	/**
	 * The clone is shallow, so adding or removing entries in the result does not change this
	 * object.
	 */
	public HashMap<String,String> getByName() {
		buildPropertyMap();
		return (HashMap<String, String>) properties.clone();
	}

	/**
	 * The caller's map is kept, not copied, so the caller's later changes show through here.
	 */
	public void setByName(HashMap<String,String> newValue) {
		properties = newValue;
		decodeProperty = null;
	}
	
	/**
	 * The key set is a live view: removing a key from it removes that property, and a later refill
	 * from the list can change it.
	 */
	public Set<String> getDecodeFieldNames()
	{
		buildPropertyMap();
		return properties.keySet();
	}
	
}
