/*
 * Carries one BERT link result; populatedResponse gives an instance with empty rather than null
 * strings and zero numbers.
 */
package fendeVo;

public class ElementBertLink {

	private static final long serialVersionUID = 1L;
	
	public String Name;
	public String Status;
	public long Errors;
	public long Bits;
	public double Time;
	public double Rate;
	
	public static ElementBertLink populatedResponse()
	{
		ElementBertLink r = new ElementBertLink();
		r.Name="";
		r.Status="";
		return r;
	}
	
}
