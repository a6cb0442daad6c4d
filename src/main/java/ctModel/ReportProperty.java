package ctModel;

/***
 * One key/value row of a report section.
 *
 */
public class ReportProperty {

	private final String key;
	private final String value;

	public ReportProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
