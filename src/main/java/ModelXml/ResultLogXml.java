/*
 * Wraps a model-state response with date and hostname strings as the JAXB ResultLog root, writing
 * the response under the element name ModelState.
 */
package ModelXml;

import fendeVo.XmlResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResultLog")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ResultLogXml{
	public String date;
	public String hostname;
	@XmlElement(name = "ModelState")
	public XmlResponse modelState;
}
