package ctModel;

/***
 * Enumeration representing the various supported report types that this program can generate
 *
 */
public enum ReportType {
	/** Plain-text report */
	TEXT,
	/** PDF document */
	PDF
}
