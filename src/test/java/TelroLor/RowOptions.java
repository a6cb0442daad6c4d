package TelroLor;

import java.util.List;

/** Test access to a device row's connection choices. */
public final class RowOptions {
	public static List<ConnectionOptions> of(CommonConnectionTVEntry row) {
		return row.getConOptsList();
	}
}
