/*
 * Run states a cable tester unit can be set to.
 */
package ctModel;

public enum CTState {
	
	stateIdle,
	stateBusy,
	stateEyeMeasure,
	stateEvaluate,
	stateRun
	
}
