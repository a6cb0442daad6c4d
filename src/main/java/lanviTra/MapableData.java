package lanviTra;

import java.util.List;
import java.util.Map;

/**
 * Base of the data an interface reports about its device, merged into the device's details.
 */
public class MapableData {

	/**
	 * Puts one value into the details; a different value already reported by another interface is
	 * kept and the disagreement recorded in detailsConflicts. Null values are not merged.
	 */
	protected void setDetailsValue(String key, String value, Map<String, String> details, List<String> detailsConflicts) {
		if (value == null) {
			return;
		}
		String current = details.get(key);
		if (current == null) {
			details.put(key, value);
		} else if (!current.equals(value)) {
			String conflict = key + ": " + current + " / " + value;
			if (!detailsConflicts.contains(conflict)) {
				detailsConflicts.add(conflict);
			}
		}
	}
}
