package ctModel;

/**
 * Enum representing the current status of a given test: incomplete, passed, or failed
 *
 */
public enum TestStatus {
	/** The test has not yet passed or failed (or has not yet been run) */
	INCOMPLETE,
	/** The test completed successfully*/
	PASS,
	/** The test failed at some point and the cable is therefore bad*/
	FAIL;
}
