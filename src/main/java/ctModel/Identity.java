/*
 * Holds a device's identity: family, name, part number, serial number, and a part number plus
 * revision for each of the processor, bootloader and FPGA. One constructor takes the values
 * directly and copies the part number into all three component part numbers. The other parses
 * seven "key: value" lines in a fixed order, and falls back to empty strings and 0.0 where a line
 * is short or malformed.
 */
package ctModel;

import java.util.List;

public class Identity{
	
	public final String family;
	public final String name;
	public final String partNo;
	public final Float processorRev;
	public final String processorPN;
	public final Float bootloaderRev;
	public final String bootloaderPN;
	public final Float fpgaRev;
	public final String fpgaPN;
	public final String serialNo;
	
	public Identity(String family, String name, String partNo, Float processor, Float bootloader, Float fpgaRev,	String serialNo) {
		this.family= family;
		this.name = name;
		this.partNo = partNo;
		this.processorRev = processor;
		this.bootloaderRev = bootloader;
		this.fpgaRev = fpgaRev;
		this.processorPN = partNo;
		this.bootloaderPN = partNo;
		this.fpgaPN= partNo;
		this.serialNo = serialNo;
	}
	
	public Identity(List<String> idnString) {
		Float parsedProcessorRev;
		Float parsedBootloaderRev;
		Float parsedFpgaRev;
		String processorText;
		String bootloaderText;
		String fpgaText;
		
		String parsedFamily;
		String parsedName;
		String parsedPartNo;
		String parsedProcessorPN;
		String parsedBootloaderPN;
		String parsedFpgaPN;
		
		//Check if we recieved a correct string, if not then set all values to zero or empty.
		if(idnString == null || idnString.size() < 7) {
			 family = "";
		     name = "";
		     partNo = "";
		     processorRev = 0.0f;
		     processorPN = "";
		     fpgaRev = 0.0f;
		     fpgaPN = "";
		     serialNo = "";
		     bootloaderRev = 0.0f;
		     bootloaderPN = "";
			return;
		}
		
		try {
			//The part before ':' is the name and the part after ':' is the value, 
			//then we strip the values of extra spaces at the end and the beginning.
			parsedFamily = idnString.get(0).split(":")[1].trim();
			parsedName = idnString.get(1).split(":")[1].trim();
			parsedPartNo = idnString.get(2).split(":")[1].trim();
		}
		    catch (IndexOutOfBoundsException e) {
			parsedFamily = "";
			parsedName = "";
			parsedPartNo = "";
		}
		
		try {
		 processorText = idnString.get(3).split(":")[1].trim();
		 // Example: "Processor: AB12, 1.5" gives the text "AB12, 1.5", the revision 1.5f and the
		 // part number "AB12".
		 parsedProcessorRev = Float.parseFloat(processorText.split(",")[1].trim());
		 parsedProcessorPN = processorText.split(",")[0].trim();
		}
	    catch (IndexOutOfBoundsException e) {
		 parsedProcessorRev = 0.0f;
		 parsedProcessorPN = "";
		}
		
		try {
		 bootloaderText = idnString.get(4).split(":")[1].trim();
		 parsedBootloaderRev = Float.parseFloat(bootloaderText.split(",")[1].trim());
		 parsedBootloaderPN = bootloaderText.split(",")[0].trim();
		}
		catch (IndexOutOfBoundsException e) {
			parsedBootloaderRev = 0.0f;
			parsedBootloaderPN = "";
		}
		
		
		try {
		 fpgaText = idnString.get(5).split(":")[1].trim();
		 parsedFpgaRev = Float.parseFloat(fpgaText.split(",")[1].trim());
		 parsedFpgaPN = fpgaText.split(",")[0].trim();
		}
		catch (IndexOutOfBoundsException e) {
			parsedFpgaRev = 0.0f;
			parsedFpgaPN = "";
		}
		 
		serialNo = idnString.get(6).split(":")[1].trim();
		
		//Now with all the values filled then finally assign them to the object.
		family = parsedFamily;
		name = parsedName;
		partNo = parsedPartNo;
		processorRev = parsedProcessorRev;
		bootloaderRev = parsedBootloaderRev;
		bootloaderPN = parsedBootloaderPN;
		processorPN = parsedProcessorPN;
		fpgaRev = parsedFpgaRev;
		fpgaPN = parsedFpgaPN;
	}
	
}
