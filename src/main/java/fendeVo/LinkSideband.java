/*
 * Describes one sideband signal: its name and its MappedRx value, both cleaned by StringCleaner,
 * plus its status.
 */
package fendeVo;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class LinkSideband {
	@XmlJavaTypeAdapter(value = StringCleaner.class)
	public String Name;
	@XmlJavaTypeAdapter(value = StringCleaner.class)
	public String MappedRx;
	
	public SidebandStatus Status;
}
