/*
 * Lists the connection kinds. Each has a display name from getText and a short code from
 * getAlt1Text, and that code starts feature keys such as "USB::default".
 */
package dalmeMex;

public enum CommsInterfaceType {

	SERIAL ("Serial", "COM"),
	USB("USB","USB"),
	ETHTCP ("TCP", "TCP"),
	ETHREST ("REST","REST"),
	ETHTELNET ("TELNET", "TEL"),
	CONTROLLER ("Controller", "CONT");

	private String text;
	
	//mostly used for default property lookup
	private String alt1Text;

	CommsInterfaceType(String text, String alt1Text) {
		this.text = text;
		this.alt1Text = alt1Text;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	public String getAlt1Text() {
		return alt1Text;
	}
}
