/*
 * Holds a snapshot of a tested model's state as the JAXB root element ModelState; because access
 * is PUBLIC_MEMBER, every public field is written and read as an XML child element.
 */
package ModelXml;

import fendeVo.ElementEepromDecode;
import fendeVo.LinkStatusEnum;

import ctModel.LinkSpeed;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModelState")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ModelState{
	/**
	 * Each entry pairs a test phase with its status.
	 */
	public List<PhaseStatus> phaseStatus; 
	public List<Boolean> cablePresent;
	public List<Integer> laneMapping;
	public List<LinkStatusEnum> linkStatus;
	public String connectedDevice;
	public List<Double> bitsSent;
	public List<Double> bitErrors;
	public List<Double> bitErrorRate;
	public ElementEepromDecode eepromDecode;
	public LinkSpeed selectedSpeed;
	public List<Double> eyeHeight;
}
