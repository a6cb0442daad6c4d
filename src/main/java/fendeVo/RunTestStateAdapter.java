/*
 * Turns XML text into a RunTestState by exact constant name; unrecognized text becomes IDLE
 * instead of failing the unmarshal.
 */
package fendeVo;

import ctModel.RunTestState;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class RunTestStateAdapter extends XmlAdapter<String, RunTestState> {

	public RunTestState unmarshal(String st)throws Exception {
		try {
			return RunTestState.valueOf(st);			
		}
		catch (IllegalArgumentException e) {
			
			return RunTestState.IDLE;
		}

	}
	public String marshal(RunTestState ri) throws Exception {
		return ri.toString();
	}
}
