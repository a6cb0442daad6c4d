/*
 * Choices for the format of automatically saved reports, each with a readable description from
 * getDesc.
 */
package SaveState;

public enum EnumAutoSaveReport implements DescribedEnum{
	TEXT("Save reports in text format"),
	PDF("Save reports in PDF format"),
	BOTH("Save reports in both text and PDF format");
	
	private final String desc; 
	EnumAutoSaveReport(String d) { 
		desc = d;
	}
	public String getDesc() {
		return desc;
	}
}
