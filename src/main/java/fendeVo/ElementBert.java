/*
 * Holds the per-lane BERT link results bound from XML Link elements and checks that a full set
 * arrived.
 */
package fendeVo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ElementBert {

	private static final long serialVersionUID = 1L;
	@XmlElement(name="Link")
	public List<ElementBertLink> listLinks;
	
	
	/**
	 * Returns true only when the list holds exactly lanes entries and none of them is null; a null
	 * list gives false.
	 */
	public boolean bertDataValid(int lanes)
	{
		boolean ok = true;
		if (listLinks != null && listLinks.size() == lanes)
		{
			for (int i=0; i<lanes; i++) if (listLinks.get(i) == null) ok = false;
			return ok;
		}
		else return false;
	}
	
	
}
