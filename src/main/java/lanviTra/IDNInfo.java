/*
 * Holds the identity fields a unit reports as "key: value" text lines, fills them by parsing those
 * lines, and copies them into a shared details map. Callers either pass the lines to the list
 * constructor or call parseIDNResponse on an empty instance. They then call mergeIdnInfo, which
 * hands every field, set or not, to setDetailsValue under the same labels the parser recognised.
 * Fields are never cleared, so a second parse overwrites only the labels it finds and keeps
 * earlier values for the rest.
 */
package lanviTra;

import java.util.List;
import java.util.Map;

/*
 * A mapable data class to provide the details reported by a unit's IDN response
 */
public class IDNInfo  extends MapableData  { 
	private String family;
	private String name;
	private String partNo;
	private String fw;
	private String prodString;
	private String alias;
	private String enclosurePosition;
	private String enclosureSerialNo;
	private String serialNo;
	private String fpga_1;
	private String fpga_2;
	private String fpga_3;
	private String fpga_4;
	private String bootLoader;
	/**
	 * Holds "Yes" once the bootloader marker line has been seen, and null otherwise.
	 */
	private String bootloaderMode;
	
	public IDNInfo() {
	}
	
	public IDNInfo(List<String> idnStrings) {
		parseIDNResponse(idnStrings);
	}
	 
    public int getPortAsInt(String portStr) {
    	// Reads no field; it throws NumberFormatException for null or non-numeric text.
    	return Integer.parseInt(portStr);
    }

	public String getFamily() {
		return family;
	}
	
	public void setFamily(String family) {
		this.family = family;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPartNo() {
		return partNo;
	}
	
	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}
	
	public String getFw() {
		return fw;
	}
	
	public void setFw(String fw) {
		this.fw = fw;
	}
	
	public String getProdString() {
		return prodString;
	}
	
	public void setProdString(String prodString) {
		this.prodString = prodString;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getEnclosurePosition() {
		return enclosurePosition;
	}
	
	public void setEnclosurePosition(String enclosurePosition) {
		this.enclosurePosition = enclosurePosition;
	}
	
	public String getEnclosureSerialNo() {
		return enclosureSerialNo;
	}
	
	public void setEnclosureSerialNo(String enclosureSerialNo) {
		this.enclosureSerialNo = enclosureSerialNo;
	}
	
	public String getSerialNo() {
		return serialNo;
	}
	
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	
	public String getFpga_1() {
		return fpga_1;
	}
	
	public void setFpga_1(String fpga) {
		this.fpga_1 = fpga;
	}
	
	public String getFpga_2() {
		return fpga_2;
	}
	
	public void setFpga_2(String fpga_2) {
		this.fpga_2 = fpga_2;
	}
	
	public String getFpga_3() {
		return fpga_3;
	}
	
	public void setFpga_3(String fpga_3) {
		this.fpga_3 = fpga_3;
	}
	
	public String getFpga_4() {
		return fpga_4;
	}
	
	public void setFpga_4(String fpga_4) {
		this.fpga_4 = fpga_4;
	}
	
	public String getBootLoader() {
		return bootLoader;
	}
	
	public void setBootLoader(String bootLoader) {
		this.bootLoader = bootLoader;
	}
	
	// Setter getter pair convert boot loader mode flag to string to allow generic sets and gets.
	public void setBootloaderMode(boolean value) {
		// False maps to null rather than to a "No" string, so a cleared flag looks the same as one
		// that was never set.
		if (value) {
			bootloaderMode = "Yes";
		}
		else {
			bootloaderMode = null;
		}
	}
	
	public String getBootloaderMode() {
		return bootloaderMode;
	}
	
	/* parse into object */ 	
	public void parseIDNResponse(List<String> idnStrings) {
		boolean canDecode = false;
		int keyIdx = 0;
		int valueIdx = 0;
		
		for (String str : idnStrings) {
			// String.split drops trailing empty strings, so a line such as "Name:" yields one part
			// and is skipped as if it had no colon.
			String [] parts = str.split(":");
			// The key is the next-to-last part and the value the last. So "Serial#: 1234" gives
			// key "Serial#" and value "1234", while "A:B:C" gives key "B" and value "C", and
			// earlier parts are dropped.
			keyIdx = parts.length - 2;
			valueIdx = parts.length - 1;
			// A line with no colon gives one part and a keyIdx of -1, so it is not decoded as a
			// field.
			canDecode = keyIdx >= 0;
			if (canDecode) {
				String value = parts[valueIdx].trim();
				switch (parts[keyIdx].trim()) {
				case "Family" :
					setFamily(value);
					break;
				case "Name" :
					setName(value);
					break;
				case "Part#" :
					setPartNo(value);
					break;
				case "Processor" :
					setProdString(value);
					break;
				case "Bootloader" :
					setBootLoader(value);
					break;
				case "FPGA 1" :
					setFpga_1(value);
					break;
				case "FPGA 2" :
					setFpga_2(value);
					break;
				case "FPGA 3" :
					setFpga_3(value);
					break;
				case "FPGA 4" :
					setFpga_4(value);
					break;
				case "Serial#" :
					setSerialNo(value);
					break;
				case "Enclosure#" :
					setEnclosureSerialNo(value);
					break;
				case "Position#" :
					setEnclosurePosition(value);
					break;
				case "Alias" :
					setAlias(value);
					break;
				// Any label not listed is ignored without error, and its value is lost.
				default:
					break;
				}
			}
			// The marker matches only when the whole line is exactly "[Bootloader]", with no
			// trimming and no colon.
			if (parts.length == 1 && str.equals("[Bootloader]")) {	// marker if we are in bootloader mode
				setBootloaderMode(true);
			}
		}
	}

	/* Merge data into the details struct */
	public void mergeIdnInfo(Map<String, String> details, List<String> detailsConflicts) {
		// Each call passes the field's current value, which is null when the response lacked that
		// label. The keys match the parser's labels, and the bootloader flag goes under
		// "[Bootloader]".
		setDetailsValue("Family", getFamily(), details, detailsConflicts);
		setDetailsValue("Name", getName(), details, detailsConflicts);
		setDetailsValue("Part#", getPartNo(), details, detailsConflicts);
		setDetailsValue("Processor", getProdString(), details, detailsConflicts);
		setDetailsValue("Bootloader", getBootLoader(), details, detailsConflicts);
		setDetailsValue("FPGA 1", getFpga_1(), details, detailsConflicts);
		setDetailsValue("FPGA 2", getFpga_2(), details, detailsConflicts);
		setDetailsValue("FPGA 3", getFpga_3(), details, detailsConflicts);
		setDetailsValue("FPGA 4", getFpga_4(), details, detailsConflicts);
		setDetailsValue("Serial#", getSerialNo(), details, detailsConflicts);
		setDetailsValue("Enclosure#", getEnclosureSerialNo(), details, detailsConflicts);
		setDetailsValue("Position#", getEnclosurePosition(), details, detailsConflicts);
		setDetailsValue("Alias", getAlias(), details, detailsConflicts);
		setDetailsValue("[Bootloader]", getBootloaderMode(), details, detailsConflicts);
	}
}
