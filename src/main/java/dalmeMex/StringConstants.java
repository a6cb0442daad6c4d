package dalmeMex;

/**
 * Holds the fixed strings shared by the comms layer: placeholder values, keywords for parsing
 * identification and locate replies, and command strings sent to devices.
 */
public class StringConstants {

    //We do not have a bootloader version for this device
    public static final String NOT_PRESENT = "NOT_PRESENT";
    
    //In some scenarios, the device info will not be assigned a product-string. This implies that the Product serial #, which 
    //is required for unique identification of a device, is not available. In such as case, the device will be assigned this string
    public static final String NO_SERIAL = "NO_SERIAL";

    // if success, bootloader field will now read Device Name(Update Mode)
    public static final String UPDATE_MODE = "(Update Mode)";
    //Indicates that the device is blank
    public static final String BLANK_DEVICE = "Blank";
    //Instructs the backend to read information about this device
    public static final String UNKNOWN = "Unknown";
    //When the product-string (called as Serial#), is combined with the product-name, it forms the string that is 
    //associated with device-information. The two parts are seperated by: ::
    public final static String IfDevSeperator = "::";
    
    // Key words for IDN return string. These Static strings are used for internal processing, not meant for end-user
    public final static String idnFamily = "Family"; //physical layer device family. do not modify
    /**
     * The idn keywords must match the labels a device returns in its identification reply exactly,
     * so changing one breaks parsing of that field.
     */
    public final static String idnName = "Name"; //name of the node. do not modify
    public final static String idnPartNo = "Part#"; //Product part number of the node firmware. Do not modify
    public final static String idnProcessor = "Processor"; //part number of the processor on the module
    public final static String idnBootloader = "Bootloader"; //bootloader version string
    public final static String idnFPGA_1 = "FPGA 1"; // FPGA version string
    public final static String idnFPGA_2 = "FPGA 2"; // FPGA version string
    public final static String idnFPGA_3 = "FPGA 3"; // FPGA version string
    public final static String idnFPGA_4 = "FPGA 4"; // FPGA version string
    public final static String idnSerialNo = "Serial#"; //serial number of this node -Do not modify
    public final static String idnEnclosureSerialNo = "Enclosure#"; //serial number of the enclosure to which the node is connected 
    public final static String idnEnclosurePosition = "Position#"; //position of the node in the enclosure.
    public final static String idnAlias = "Alias";
    /**
     * Unlike the other idn keys, this value is bracketed, so it is matched as a marker rather than
     * as a field label.
     */
    public final static String idnBootloaderMode = "[Bootloader]";
    
    // Returns the MAC address of the ethernet device as part of the command return string.
    //The format of the returned string != the displayed mac address

    public final static String locaterMACAddress = "MACAddress";
    /**
     * The locater keys name fields in the locate reply and must match the device's spelling
     * exactly, including case.
     */
    public final static String locaterMACType = "MACType";
    public final static String locaterHostName = "HostName";  
    public final static String locaterIPAddress = "IPAddress";  
    public final static String locaterTCPPort = "TCPPort";
    public final static String locaterRestPort = "RestPort";
    public final static String locaterTelnetPort = "TelnetPort";
    
    /****************************************************************Returns the product-string****************************************************************/
    public final static String cmdGetSerialNo = "*Serial?";
     
    /******************************Set of cmd-strings that are used to identify the device******************************/
    //cmd to get device identification string
    public final static String cmdGetIDN = "*idn?";
}
