/*
 * Lists the supported lane rates, each with display text and a connector bit mask, and converts
 * them to and from doubles or display strings.
 */
package ctModel;

import java.util.ArrayList;
import java.util.List;

// The third argument holds one bit per MezzConnectorType ordinal (1 = PCIe, 2 = QSFP).
public enum LinkSpeed {
	SPEED_025(2.5,"2.5g",3),
	SPEED_030(3.0,"3g",1),
	SPEED_050(5.0,"5g",1),
	SPEED_060(6.0,"6g",1),
	SPEED_080(8.0,"8g",1),
	SPEED_120(12.0,"12g",1),
	SPEED_160(16.0,"16g",1),
	SPEED_225(22.5,"22.5g",1),
	SPEED_240(24.0,"24g",1),
	SPEED_103(10.3,"10.3g",2),
	SPEED_257(25.7,"25.7g",2);
	
	private final double flt;
	private final String str;
	private final int connFlags;
	
	private LinkSpeed(double flt, String str, int flags){
		this.flt = flt;
		this.str = str;
		this.connFlags = flags;
	}
	public String displayName(){
		return str;
	}
	public double asDouble() {
		return flt;
	}	
	/**
	 * Matches by exact double equality; a value not in the table yields SPEED_025, as does an
	 * unmatched name below.
	 */
	public static LinkSpeed fromDouble(double d){
		for(LinkSpeed tmp : LinkSpeed.values())
			if(d==tmp.flt)
				return tmp;
		return SPEED_025;
	}
	public static LinkSpeed fromDisplayName(String s){
		// Trimming lets " 5g " match; the comparison is case-sensitive.
		s = s.trim();
		for(LinkSpeed spd : LinkSpeed.values())
			if(spd.displayName().contentEquals(s))
				return spd;
		return SPEED_025;
	}
	public List<MezzConnectorType> getFlags(){
		return MezzConnectorType.fromFlags(this.connFlags);
	}
	/**
	 * Example: CONN_QSFP (bit 2) selects SPEED_025, SPEED_103 and SPEED_257, in declaration order.
	 */
	public static List<LinkSpeed> getSpeedsForType(MezzConnectorType t){
		ArrayList<LinkSpeed> rv = new ArrayList<LinkSpeed>();
		for(LinkSpeed s : LinkSpeed.values())
			if(MezzConnectorType.flagSet(s.connFlags,t))
				rv.add(s);
		return rv;		
	}
}
