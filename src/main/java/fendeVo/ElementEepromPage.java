/*
 * Holds one EEPROM page as hex text and converts it into byte values.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class ElementEepromPage {
	public int Number;
	@XmlJavaTypeAdapter(value = StringCleaner.class)
	public String Data;
	
	/**
	 * Whitespace is stripped first, then each pair of hex digits becomes one value from 0 to 255.
	 * For example, "0A FF" gives {10, 255}, and an odd trailing digit is dropped.
	 */
	public int[] toBytes ()
	{
		String cleaned = Data.replaceAll("\\s", "");
		
		int numByte = cleaned.length() / 2;
		int[] rv = new int[numByte];
		for (int i = 0; i < numByte; i++)
		{
			rv[i] = Integer.parseInt(cleaned.substring((i*2),(i*2)+2), 16);
		}
		
		return rv;
	}
	
	public static ElementEepromPage dummy()
	{
		ElementEepromPage rv = new ElementEepromPage();
		StringBuffer sb = new StringBuffer();
		rv.Number = 128;
		// Number doubles as the byte count here, so the page holds 128 bytes of hex 55.
		for (int i = 0; i < rv.Number; i++) sb.append ("55");
		rv.Data = sb.toString();
		return rv;
	}
}
