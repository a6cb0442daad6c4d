/*
 * Holds one name/value pair from an EEPROM decode; both strings go through the StringCleaner
 * adapter when bound from XML.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class EepromDecodeProperty {
	@XmlJavaTypeAdapter(value = StringCleaner.class)
	public String Name;
	@XmlJavaTypeAdapter(value = StringCleaner.class)
	public String Value;
}
