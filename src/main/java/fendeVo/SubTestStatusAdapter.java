/*
 * Turns XML text into a SubTestStatus by exact constant name, with UNDEFINED for text that names
 * no constant.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SubTestStatusAdapter extends XmlAdapter<String, SubTestStatus> {
	
	public SubTestStatus unmarshal(String st)throws Exception {
		try {
			return SubTestStatus.valueOf(st);			
		}
		catch (IllegalArgumentException e) {
			
			return SubTestStatus.UNDEFINED;
		}

	}
	public String marshal(SubTestStatus ri) throws Exception {
		return ri.toString();
	}
}
