/*
 * The map keys that DeviceInfo uses; getText gives each exact key string, including the
 * punctuation.
 */
package dalmeMex;

public enum DeviceInfoField {

	strKeySerial ("Serial?"),
	strKeyFamily ("Family"),
	strKeyName ("Name"),
    strKeyPartNo ("Part#"),
    strKeyProcessor ("Processor"),
    strKeyBootloader ("Bootloader"),
    strKeyFPGA1 ("FPGA 1"),
    strKeyFPGA2 ("FPGA 2"),
    strKeyFPGA3 ("FPGA 3"),
    strKeySerialNo ("Serial#"),
    strKeyEnclosureNo ("Enclosure#"),
    strKeyBootLoad ("[BootLoad]");

	String text;
	
	DeviceInfoField(String text){
		this.text =text;
	}
	
	 /**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
