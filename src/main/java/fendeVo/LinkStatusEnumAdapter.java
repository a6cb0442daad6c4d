/*
 * Converts link status text to and from LinkStatusEnum for XML binding.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LinkStatusEnumAdapter extends XmlAdapter<String, LinkStatusEnum>{

    @Override
    public LinkStatusEnum unmarshal(String text) throws Exception {
    	try {
    		return LinkStatusEnum.valueOf(text);
    	} catch (IllegalArgumentException e) {
    		return LinkStatusEnum.UNDEFINED;
    	}
    }

    @Override
    public String marshal(LinkStatusEnum v) throws Exception {
        return v.toString();
    }   	
	
}
