package TelroLor;

/**
 * Connection kinds a device row offers, in the priority order of the device interfaces. The code
 * is the interface's name (CommsInterfaceBase.getInterfaceAsString).
 */
public enum ConnectionOptions {
	USB("USB", "USB"),
	TCP("TCP", "TCP"),
	REST("REST", "REST"),
	TELNET("TELNET", "Telnet"),
	SERIAL("Serial", "Serial");

	private final String code;
	private final String text;

	ConnectionOptions(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	/**
	 * The option whose code matches, ignoring case, or null.
	 */
	public static ConnectionOptions getByCode(String code) {
		for (ConnectionOptions co : values()) {
			if (co.code.equalsIgnoreCase(code)) {
				return co;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
