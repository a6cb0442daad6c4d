package ctModel;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * Represents a section in the generated report. This section has a name, the column titles, and a set of key-value properties in the section.
 *
 */
public class ReportSection {
	
	/**
	 * Name of the report section (Placed inline then tabled)
	 */
	public String sectionName;
	
	/**
	 * Name of the key column
	 */
	public String sectionKeyTitle;
	
	/**
	 * Name of the value column
	 */
	public String sectionValueTitle;
	
	/**
	 * All ReportProperties that will be placed into this section
	 */
	public ArrayList<ReportProperty> properties;
	
	/**
	 * Meta properties for this section
	 */
	public HashMap<String,Integer> meta;
	
	/**
	 * Creates a new ReportSection with the given name and properties list.
	 * 
	 * @param name Name or title of the section
	 * @param key Title of the key column
	 * @param value Title of the value column
	 * @param props List of properties to include in the section
	 */
	public ReportSection(String name, String key, String value, ArrayList<ReportProperty> props) {
		this.sectionName = name;
		this.properties = props;
		this.sectionKeyTitle = key;
		this.sectionValueTitle = value;
		meta = new HashMap<String,Integer>();
	}
	
	/**
	 * Calculates the length of the strings in this section when formatted as a table. This is useful for the textReport class format the table cells properly.
	 * This list returns the length of the key column at index 0, and the length of the value column at index 1.
	 * 
	 * @return List of ints containing the widths or lengths of the key and value columns
	 */
	public int[] getWidth() {
		// Each column width starts at its title length and grows to fit the longest key or value.
		int[] rv = new int[2];
		rv[0] = sectionKeyTitle.length();
		rv[1] = sectionValueTitle.length();
		for(int j=0; j<properties.size(); j++) {
			ReportProperty r = properties.get(j);
			rv[0] = r.getKey().length()>rv[0]? r.getKey().length(): rv[0]; 
			rv[1] = r.getValue().length()>rv[1]? r.getValue().length(): rv[1];
		}
		// If the section name is wider than both columns combined, the extra width goes to the
		// value column so the title row fits. For example, with key width 4, value width 5 and a
		// 12-character name, the value width becomes 8.
		if(sectionName.length()>rv[0]+rv[1]) rv[1] = sectionName.length()-rv[0];
		return rv;
	}
	
	/**
	 * Sets a meta property for this report section
	 * 
	 * @param key Meta key
	 * @param value Meta int value
	 */
	public void setMeta(String key, int value) {
		meta.put(key, value);
	}
	
	/**
	 * Gets a meta property from this report section
	 * 
	 * @param key Meta key to lookup
	 * @return Value associated with the key passed in
	 */
	public int getMeta(String key) {
		// Unboxing the result throws NullPointerException when the key was never set.
		return meta.get(key);
	}

}
