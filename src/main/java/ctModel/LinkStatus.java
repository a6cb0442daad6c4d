/*
 * Enumerates link states, from untested through training, plus four failure kinds.
 */
package ctModel;

public enum LinkStatus {
	ERROR, UNTESTED, IDLE, MAPPING, MAPPED, TRAINING, TRAINED, FAILED_MAP, FAILED_CONT, FAILED_SPEED, FAILED_LOCK;		
}
