/*
 * Turns XML text into a LinkStatusProtocol by exact constant name; unrecognized text becomes
 * UNDEFINED instead of failing the unmarshal.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LinkStatusProtocolAdapter extends XmlAdapter<String, LinkStatusProtocol> {
	
	public LinkStatusProtocol unmarshal(String st)throws Exception {
		try {
			return LinkStatusProtocol.valueOf(st);			
		}
		catch (IllegalArgumentException e) {
			return LinkStatusProtocol.UNDEFINED;
		}

	}
	public String marshal(LinkStatusProtocol ri) throws Exception {
		return ri.toString();
	}
}
