package ctModel;

/**
 * Represents an individual testing phase
 *
 */
public enum TestPhase {

	/**
	 * The friendly names are what asString() returns for display.
	 */
	CABLE_PRESENT("Cable Present"),
	LINK_MAP("Link Mapped"),
	LINK_TRAIN("Link Trained"),
	EYE_MEASURE("Eye Height"),
	EYE_SCAN("Eye Scan"),
	CABLE_GRADE("Cable Grading"),
	;
	
	private final String str;
	
	TestPhase(String string) {
		this.str = string;
	}
	
	/**
	 * Get the friendly name of this test phase
	 * @return String containing friendly name
	 */
	public String asString() {
		return str;
	}
	
}
