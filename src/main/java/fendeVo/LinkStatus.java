package fendeVo;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkStatus {
	public String Speed;
	public String Protocol;
	public LinkStatusLinks Links;
	public LinkStatusSidebands Sidebands;
	
	public HashMap<String,String> getSidebandMapping()
	{
		HashMap<String,String> rv = new HashMap<String,String>();
		// Sidebands and its list must not be null. Names are trimmed, and a duplicate name keeps the
		// last mapping.
		for (LinkSideband sb: Sidebands.sidebandList) rv.put(sb.Name.trim(), sb.MappedRx.trim());
		return rv;
	}
	
	public ArrayList<String> getSidebandBaseNames()
	{
		ArrayList<String> rv = new ArrayList<String>();
		// The endsWith check uses the untrimmed name, so a name with trailing spaces after "_a" is
		// skipped.
		for (LinkSideband sb: Sidebands.sidebandList) if (sb.Name.endsWith("_a")) rv.add(sb.Name.trim().substring(0, sb.Name.trim().length()-2));
		return rv;
	}
	
	public static LinkStatus populatedResponse(int links)
	{
		LinkStatus rv = new LinkStatus();
		rv.Links = LinkStatusLinks.populatedResponse(links);
		rv.Sidebands = LinkStatusSidebands.populatedResponse();
		return rv;
	}
	
}
