package ctModel;

/**
 * Enum representing possible states where the test can be
 *
 */
public enum RunTestState {
	/** Idle waiting for cable or inactive */
	IDLE,
	/** Testing -- user must wait */
	BUSY,
	/** Active test -- user can abort */
	RUNNING,
	/** Test passed -- user acknowledgement required */
	PASS,
	/** Test failed -- user acknowledgement required */
	FAIL;
}
