/*
 * Lists the link ports, each bound from a Port XML element.
 */
package fendeVo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class LinkNames {
	@XmlElement(name="Port")
	public List<LinkPort> ports;
}
