package ModelXml;

import ctModel.TestPhase;
import ctModel.TestStatus;

/**
 * Pairs a test phase with its status; both fields are set only by the constructor.
 */
public class PhaseStatus{
	public TestPhase phase;
	public TestStatus status;
	public PhaseStatus(TestPhase tp, TestStatus ts){
		phase = tp;
		status = ts;
	}
}
