/*
 * Statuses a link sideband can have, including error and unknown.
 */
package fendeVo;

public enum SidebandStatus {

	ERROR,
	UNTESTED,
	MAPPING,
	INTERNAL_CONNECT,
	NO_CONNECT,
	DIRECT_CONNECT,
	UNKNOWN,
	
}
