/*
 * Run status of one subtest; unrecognized text maps to UNDEFINED.
 */
package fendeVo;

public enum SubTestStatus {
	
	UNDEFINED,
	NOTRUN,
	WARNING,
	IDLE,
	RUNNING,
	COMPLETE

}
