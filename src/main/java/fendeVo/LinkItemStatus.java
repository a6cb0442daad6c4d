package fendeVo;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class LinkItemStatus {
	public String Name;
	public String Pattern;
	public Integer PatternOffset;
	/**
	 * This field is not cleaned like the fields in LinkSideband.
	 */
	public String MappedRx;		//which link port/lane number this is currently mapped to
	@XmlJavaTypeAdapter(value = LinkStatusEnumAdapter.class)
	public LinkStatusEnum Status;
}
