/*
 * Holds the status of each link, bound from Link XML elements.
 */
package fendeVo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class LinkStatusLinks {

	@XmlElement(name="Link")
	public List<LinkItemStatus> linkList;
	
	/**
	 * Fills the list with that many blank entries whose fields are all null; zero or a negative
	 * count gives an empty list.
	 */
	public static LinkStatusLinks populatedResponse(int links)
	{
		LinkStatusLinks rv = new LinkStatusLinks();
		rv.linkList = new ArrayList<LinkItemStatus>();
		for (int i=0; i<links; i++) rv.linkList.add(new LinkItemStatus());
		return rv;
	}
	
}
