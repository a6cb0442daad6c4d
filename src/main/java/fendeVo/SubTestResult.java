/*
 * Result of one subtest; unrecognized text maps to UNDEFINED.
 */
package fendeVo;

public enum SubTestResult {
	
	UNDEFINED,
	PASSED,
	FAILED,
	WARNING

}
