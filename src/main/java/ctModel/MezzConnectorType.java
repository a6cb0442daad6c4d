/*
 * Maps connector types to and from an int mask in which each type owns bit 1 << ordinal, so
 * reordering the constants changes every stored mask.
 */
package ctModel;

import java.util.ArrayList;
import java.util.List;

public enum MezzConnectorType {
		CONN_PCIE, CONN_QSFP;
		public static List<MezzConnectorType> fromFlags(int flags){
			ArrayList<MezzConnectorType> rv = new ArrayList<MezzConnectorType>();
				
			for(MezzConnectorType m : MezzConnectorType.values())
				if((1 << m.ordinal() & flags) != 0)
					rv.add(m);
					
			return rv;
		}
		public static int toFlags(List<MezzConnectorType> values){
			int rv = 0;
			for(MezzConnectorType v : values)
				rv|= 1 << v.ordinal();			
			return rv;
		}
		public static boolean flagSet(int flags, MezzConnectorType type){
			return (flags & (1 << type.ordinal())) != 0;
		}
	}
