/*
 * Holds the same eleven link states as LinkStatus, in the same order.
 */
package ctModel;

public enum ModelLinkStatus{ 
	ERROR, UNTESTED, IDLE, MAPPING, MAPPED, TRAINING, TRAINED, FAILED_MAP, FAILED_CONT, FAILED_SPEED, FAILED_LOCK;		
}
