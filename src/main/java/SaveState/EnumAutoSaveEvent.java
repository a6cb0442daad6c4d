/*
 * Choices for when reports are generated automatically, each carrying a readable description that
 * getDesc returns.
 */
package SaveState;

public enum EnumAutoSaveEvent implements DescribedEnum{
	NONE("Do not auto-generate reports"),
	NEWCABLE("Generate report whenever new cable is detected"),
	ANYTEST("Generate report whenever a test is run");

	private final String desc;
	EnumAutoSaveEvent(String d) {
		desc = d;
	}
	public String getDesc() {
		return desc;
	}
}
