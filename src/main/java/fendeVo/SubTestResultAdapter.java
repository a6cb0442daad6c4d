/*
 * Turns XML text into a SubTestResult by exact constant name, with UNDEFINED for text that names
 * no constant.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SubTestResultAdapter extends XmlAdapter<String, SubTestResult> {
	
	public SubTestResult unmarshal(String st)throws Exception {
		try {
			return SubTestResult.valueOf(st);			
		}
		catch (IllegalArgumentException e) {
			
			return SubTestResult.UNDEFINED;
		}

	}
	public String marshal(SubTestResult ri) throws Exception {
		return ri.toString();
	}
}
