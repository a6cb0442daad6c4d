/*
 * Keeps the identity of one device connection: its serial numbers, product string, chip type,
 * bootloader version, position and unique id, plus a feature set built by DeviceInterfaceFeatures.
 * The I/O methods here are stubs that return false, null or nothing, and derived classes override
 * them. enterBootMode sits on top of executeBinaryCommand, so it can only succeed once a subclass
 * fills the command's bArray. Constructors that take an interface type build the features at once
 * from commsSerialNo and interfaceType, and identifyDevice rebuilds them later. Serial numbers get
 * a "QTL" prefix when they lack one, and part numbers are the text before the second '-'.
 */
package dalmeMex;

import ElsanoLogging.ElsanoLoggerInterface;

import commandBase.CmdStruct;

import lanviTra.IDNInfo;
import lanviTra.LocateDataBlock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CommsInterfaceBase  implements IFCommsIO, ElsanoLoggerInterface{

	protected CommsInterfaceType interfaceType;
	
	private String path=null;
	
	public boolean isValid;
	
    private String productStr;
	private String commsSerialNo;
	private String userSerialNumber;
    private String position;
    private DeviceChipType chipType = null;
    private float bootloaderVer;
    private String partNo;
    private boolean isDummy = false;
    public boolean isInUse;
    private boolean assignedToDevice = false;
    
	private DeviceInterfaceFeatures deviceInterfaceFeatures;
	
	/**
	 * Appended to the display serial when the comms serial has no real number; only this class,
	 * its subclasses or the package can set it.
	 */
	private String uniqueId;
	
	private LocateDataBlock locateDataBlock = null;
	
	private IDNInfo idnInfo = null;
	
	/**
	 * Sets no interface type and builds no features, so getMyFeatures returns null until
	 * identifyDevice runs.
	 */
	public CommsInterfaceBase(String appName) {
		deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
	}
	
	public CommsInterfaceBase(CommsInterfaceType interfaceType, String appName) {
		this.interfaceType = interfaceType;
		deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
		// commsSerialNo is still null here, so only the default and per-interface entries apply
		// and the serial-specific lookup is skipped.
		this.getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);
	}
	
	public CommsInterfaceBase(CommsInterfaceType interfaceType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
		this.interfaceType = interfaceType;
		deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
		this.locateDataBlock = locateDataBlock;
		this.idnInfo = idnInfo;
		if(idnInfo != null) commsSerialNo = idnInfo.getSerialNo();
		this.getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);		
	}
	
    public CommsInterfaceType getInterfaceType() { return interfaceType; }
    public void setInterfaceType(CommsInterfaceType interfaceType) { this.interfaceType = interfaceType; }
    
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/** return something like "Serial" or "USB" or "TCP"
	 * @return
	 */
	public String getInterfaceAsString(){
		return interfaceType.getText();
	}

	/** Two objects are the same if they have the same underlying
	 * connection details: serial port name, IP address etc
	 * @param l2Dev
	 * @return
	 */
	protected boolean isEqual(CommsInterfaceBase l2Dev) {
		// Equality depends only on descriptionString, which returns null here, so derived classes
		// supply the text to compare.
		if(descriptionString().equals(l2Dev.descriptionString())){
			return true;
		}else {
			return false;
		}
	}
	
    protected String descriptionString(){
    	return null;
    }
    
	/** If we can pick up on a device change event from the OS
	 * then we would pass it onto the comms instance here. 
	 * Override in derived classes
	 */
	public void	tidyUpRemoved(){}
	
	/** Call to enquire about what kind of device we have
	 * here, and set up it's features
	 */
	public void identifyDevice(){
		// Each call builds a new feature object from the defaults, then applies the interface and
		// serial entries again, so no earlier state carries over.
		this.getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);
	}
		

	@Override
	public boolean open() {
		logToDefault (Level.CONFIG, "Requested open connection to device");
		return false;
	}

	@Override
	public boolean close() {
		logToDefault (Level.CONFIG, "Requested close connection to device");
		return false;
	}
	
	@Override
	public boolean writeData(byte[] data) {	
		return false;
	}

	@Override
	public byte[] readData() {
		return null;
	}

	@Override
	public boolean isOpen() {		
		return false;
	}
	
	@Override
	public void holdOpen() {}
	@Override
	public void forceClose() {}
	@Override
	public void lockDevice() {}	
	@Override
	public void unlockDevice() {}	
	@Override
	public void forceLockFlag(boolean value) {}

	@Override
	public void executeCommand(CmdStruct cmd) {}
	@Override
	public void executeBinaryCommand(CmdStruct cmd) {}
	@Override
	public void executeBulkDataCommand(CmdStruct cmd){}

	@Override
	public boolean enterBootMode() {			
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct(ENTER_BOOTLOAD_COMMAND);
		executeBinaryCommand(cmd);
		logToDefault (Level.CONFIG, "Enter bootload command");
		
		// The reply must be at least 4 bytes long, but only byte 2 is checked, and a value of 1
		// means success. With the base executeBinaryCommand, bArray stays null and the result is
		// false.
		if (cmd.bArray != null && cmd.bArray.length >= 4)
		{
			byte error  = cmd.bArray[2];

			if (error == 1){
				retVal = true;
			}
		}
		logToDefault (Level.CONFIG, "Bootload = " + retVal);
		return retVal;
	}
	
	public String getDisplaySerialNo(){
		// A user-set serial number takes precedence. Otherwise a comms serial such as
		// "QTLNO_SERIAL" with unique id "7" is shown as "QTLNO_SERIAL-7", so that unnumbered
		// devices can be told apart.
		if(userSerialNumber == null){
			String sNo = getCommsSerialNo();
            if(sNo.contains("NO_SERIAL")){
                sNo += "-" + getUniqueId();
            }
            return sNo;
		}else{
			return getUserSerialNumber();
		}

	}
	
	public String getCommsSerialNo(){
		return commsSerialNo;
	}
	
    public void setCommsSerialNo(String commsSerialNo) 	{
       String prefix = "";

       // A missing serial on a device in update mode is replaced by a fixed placeholder before
       // prefixing.
       if(commsSerialNo == null && getProductStr().contains("(Update Mode)"))
       {
    	   commsSerialNo = "QTLBlank";
       }
       
       // The check ignores case, so "qtl1079-02" keeps its own case, while "1079-02-005 " becomes
       // "QTL1079-02-005" after the trim.
       if (!commsSerialNo.toLowerCase().startsWith("qtl"))
       {
    	   prefix = "QTL";
       }
       
       this.commsSerialNo = prefix + commsSerialNo.trim();
    }

    public String getProductStr() {
		return productStr;
	}

	public void setProductStr(String productStr) {
		this.productStr = productStr;
	}


	/**
	 * Always returns null here; the stored chip type is read through getChipType.
	 */
	public DeviceChipType getDeviceChipType(){
		return null;
	}
	
	public boolean isMultiMode(){
		return false;
	}
	
	public String getUserSerialNumber() {
		return userSerialNumber;
	}
	
	public void setUserSerialNumber(String userSerialNumber) {
		this.userSerialNumber = userSerialNumber;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
	
    public DeviceInterfaceFeatures getDeviceInterfaceFeatures() {
		return deviceInterfaceFeatures;
	}
	
	public void setDeviceInterfaceFeatures(DeviceInterfaceFeatures deviceInterfaceFeatures) {
		this.deviceInterfaceFeatures = deviceInterfaceFeatures;
	}

    public DeviceInterfaceData getMyFeatures() {
		return this.getDeviceInterfaceFeatures().getMyFeatures();
	}

    public DeviceChipType getChipType() {
		return chipType;
	}
    
	public void setChipType(DeviceChipType inChipType) {
		this.chipType = inChipType;
	}

	public float getBootloaderVer() {
		return bootloaderVer;
	}
	
	public void setBootloaderVer(float bootloaderVer) {
		this.bootloaderVer = bootloaderVer;
	}

	public String getPartNo() {
		return partNo;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public boolean isDummy() {
		return isDummy;
	}
	
	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}
	
	//DO NOT ALLOW THIS TO BE CHANGED
	public String getUniqueId() {
		return uniqueId;
	}

	protected void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * The IDN details are merged first and the locate details second, and each step runs only when
	 * that source was supplied. Both write into the same map and conflict list.
	 */
	public void mergeDetails(Map<String, String> details, List<String> detailsConflicts) {
		if(idnInfo != null){
			idnInfo.mergeIdnInfo(details, detailsConflicts);
		}
		if(locateDataBlock != null){
			locateDataBlock.mergeLocateInfo(details, detailsConflicts);
		}
	}

	public boolean isAssignedToDevice() {
		return assignedToDevice;
	}

	public void setAssignedToDevice(boolean assignedToDevice) {
		this.assignedToDevice = assignedToDevice;
	}	
	
	/**
	 * For "QTL1079-02-005" the dashes are at 7 and 10, which gives "QTL1079-02". With fewer than
	 * two dashes, or with no serial, the result is null.
	 */
	public String calculatePartNumber(){
		if (commsSerialNo != null)
			return getPartNumberFromSerialNumber(commsSerialNo);
		return null;
	}
	
	private String getPartNumberFromSerialNumber(String serialNumber){
		int[] positions = separatorIndexes(serialNumber);
		if (positions.length <2) return null;
		return serialNumber.substring(0, positions[1]);
	}
	
	//Positions of every '-' in the string
	private int[] separatorIndexes(String string){
		// A string can't hold more dashes than characters, so its length is a safe upper bound;
		// copyOf then trims the array to the count found.
		int[] indexes = new int[string.length()];
		int counter = 0;
		for (int i = 0; i < string.length();i++){
			if (string.charAt(i) == '-'){
				indexes[counter] = i;
				counter++;
			}
		}
		return Arrays.copyOf(indexes, counter);
	}
}
