package Scan;

/**
 * State of a scanner's current scan.
 */
public enum DeviceScanState {
	PENDING,
	NA,
	INPROGRESS,
	COMPLETE
}
