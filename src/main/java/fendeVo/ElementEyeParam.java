/*
 * Holds the eye-scan settings used to size and scale eye data; dummy gives ranges of 16 in each
 * direction.
 */
package fendeVo;

public class ElementEyeParam {
	public String DataFormat;
	/**
	 * ElementEye.toEyeData parses this after dropping its last two characters, so it must end in a
	 * two-character unit. For example, "0 mV" becomes "0 ", which parses as 0.
	 */
	public String MvPerStep;
	public int VertStep;
	public int HorizStep;
	public int VertRange;
	public int HorizRange;
	public int PreScale;
	public int DataWidth;
	public int DataWords;
	public String TargetRate;
	
	public static ElementEyeParam dummy()
	{
		ElementEyeParam rv = new ElementEyeParam();
		rv.DataFormat = "dummy";
		rv.MvPerStep = "0 mV";
		rv.VertStep = 1;
		rv.HorizStep = 1;
		rv.VertRange = 16;
		rv.HorizRange = 16;
		rv.PreScale = 1;
		rv.DataWidth = 16;
		rv.DataWords = 16;
		return rv;
	}
}
