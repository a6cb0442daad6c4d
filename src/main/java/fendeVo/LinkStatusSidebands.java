/*
 * Holds a reply's Sideband elements; populatedResponse starts with an empty non-null list that
 * callers can add to directly.
 */
package fendeVo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class LinkStatusSidebands {
	@XmlElement (name ="Sideband")
	public List<LinkSideband> sidebandList;
	
	public static LinkStatusSidebands populatedResponse() {		
		LinkStatusSidebands rv = new LinkStatusSidebands ();
		rv.sidebandList = new ArrayList<LinkSideband>();
		return rv;
	}		
}
