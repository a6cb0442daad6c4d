package ctModel;

/***
 * One key/value row of a report section. A missing value is shown empty.
 *
 */
public class ReportProperty {

	private final String key;
	private final String value;

	public ReportProperty(String key, String value) {
		this.key = key;
		this.value = value == null ? "" : value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
