/*
 * Groups an EEPROM read for a cable: its parameters, the raw pages bound from Page elements, and
 * the decoded properties.
 */
package fendeVo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ElementEeprom {
	public int Cable;
	public ElementEepromParam Params;
	@XmlElement(name="Page")
	public List<ElementEepromPage> pages;
	public ElementEepromDecode Decode;
	
	/**
	 * Builds a placeholder with cable 0, one dummy page and the dummy decode and parameters.
	 */
	public static ElementEeprom dummy ()
	{
		ElementEeprom rv = new ElementEeprom();
		rv.Cable = 0;
		rv.Decode = ElementEepromDecode.dummyDecode();
		rv.Params = ElementEepromParam.dummy();	
		rv.pages = new ArrayList<ElementEepromPage>();
		rv.pages.add(ElementEepromPage.dummy());
		return rv;
	}
}
