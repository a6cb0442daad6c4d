package ModelXml;

import ctModel.TestPhase;
import ctModel.TestStatus;

/**
 * Pairs a test phase with its status. JAXB builds it with the no-argument constructor.
 */
public class PhaseStatus{
	public TestPhase phase;
	public TestStatus status;
	public PhaseStatus(){
	}
	public PhaseStatus(TestPhase tp, TestStatus ts){
		phase = tp;
		status = ts;
	}
}
