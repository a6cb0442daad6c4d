/*
 * Reads cable fields from the raw EEPROM image at fixed offsets. A single entry is returned as is,
 * a 16-bit value is built from two entries with the first as the high byte, and text takes one
 * character per entry.
 */
package ctModel;

public class PciCableData extends EepromData{
	
	public int getCableIdentifier() {
		return this.data[0];
	}
		
	public int getTemperature() {
		return (this.data[22] << 8) | (this.data[23]);
	}
	
	public int getSupplyVoltage() {
		return (this.data[26] << 8) | (this.data[27]);
	}
	
	public int getPropagationDelay() {
		return (this.data[108] << 8) | (this.data[109]);	
	}
	
	public int getCapabilities1() {
		return this.data[111];
	}
	
	public int getCapabilities2() {
		return this.data[112];
	}
	
	/**
	 * Both bounds are inclusive, so 148..163 yields 16 characters and 184..185 yields two.
	 */
	private String buildString(int start,int end) {
		StringBuffer tmp = new StringBuffer();
		for(int i=start;i<=end; i++)
			tmp.append((char)this.data[i]);
		return tmp.toString();
	}
	
	public String getVendorName() {
		return buildString(148,163);
	}
	
	public int getVendorID() {
		return (this.data[165] << 8) | (this.data[166]);	
	}
	
	public String getVendorPartNumber() {
		return buildString(168,183);
	}
	
	public String getVendorSerialNumber() {
		return buildString(196,211);
	}
	
	public String getVendorRevision() {
		return buildString(184,185);
	}
	

}
