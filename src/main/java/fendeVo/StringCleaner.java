package fendeVo;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Cleans text received in the device's XML replies: non-printable characters are dropped and the
 * ends trimmed.
 */
public class StringCleaner extends XmlAdapter<String, String> {

	@Override
	public String unmarshal(String v) throws Exception {
		if (v == null) return null;
		return v.replaceAll("[^\\x20-\\x7e]", "").trim();
	}

	@Override
	public String marshal(String v) throws Exception {
		return v;
	}
}
