/*
 * Gives the link states. UNDEFINED also stands for any unrecognised status text read through
 * LinkStatusEnumAdapter.
 */
package fendeVo;

public enum LinkStatusEnum {
	UNDEFINED,
	ERROR,
	UNTESTED,
	IDLE,
	MAPPING,
	MAPPED,
	TRAINING,
	TRAINED,
	FAILED_MAP,
	FAILED_CONT,
	FAILED_SPEED,
	FAILED_LOCK
}
