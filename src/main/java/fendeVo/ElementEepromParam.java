/*
 * Holds the EEPROM page count and the bytes per page; dummy gives one page of 255 bytes.
 */
package fendeVo;

public class ElementEepromParam {
	public int Pages;
	public int PageBytes;
	
	public static ElementEepromParam dummy()
	{
		ElementEepromParam rv = new ElementEepromParam();
		rv.Pages = 1;
		rv.PageBytes = 255;
		return rv;
	}
}
