/*
 * Names one port and lists the lane names bound from its Link elements.
 */
package fendeVo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class LinkPort {
	public String Name;
	@XmlElement(name="Link")
	public List<String> lanes;
}
