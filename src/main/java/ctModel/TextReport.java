package ctModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

/***
 * Class for creating a plain text report.
 * Generates a report with a header and a number of sections based on the model data and then prints them in basic ASCII.
 *
 */
public class TextReport extends Report {

	/**
	 * This buffer is created once per instance and never cleared, so calling generateReport twice
	 * on one object writes both reports into the second file.
	 */
	private StringBuilder rep;
	
	protected TextReport(CableTesterModel model) {
		super(model);
		setExtension(".txt");
		rep = new StringBuilder();
	}
	
	/**
	 * Formats a section of the report as text table 
	 * 
	 * @param rs Section to print as a table
	 */
	public void textTable(ReportSection rs) {
		// Get column widths
		int[] colwidth = rs.getWidth();
		// The 7 extra characters cover the borders and padding: "| ", " | " and " |".
		int totalwidth = colwidth[0]+colwidth[1]+7;
		
		// Draw top line:
		rep.append('+');
		for(int i=0; i<totalwidth-2; i++) rep.append('-');
		rep.append('+');
		rep.append('\n');
		
		// Draw section name
		rep.append('|');
		// Centres the name, with any odd leftover space on the right. For example, 13 free
		// characters give 6 on the left and 7 on the right.
		int pad_left = (totalwidth-2-rs.sectionName.length())/ 2;
		int pad_right = totalwidth-2-rs.sectionName.length()-pad_left;
		for(int i=0; i<pad_left; i++) rep.append(' ');
		rep.append(rs.sectionName);
		for(int i=0; i<pad_right; i++) rep.append(' ');
		rep.append('|');
		rep.append('\n');
		
		rep.append('+');
		for(int i=0; i<totalwidth-2; i++) rep.append('-');
		rep.append('+');
		rep.append('\n');
		
		// Draw column names
		rep.append("| ");
		rep.append(rs.sectionKeyTitle);
		for(int i=0; i<colwidth[0]-rs.sectionKeyTitle.length(); i++) rep.append(' ');
		rep.append(" | ");
		rep.append(rs.sectionValueTitle);
		for(int i=0; i<colwidth[1]-rs.sectionValueTitle.length(); i++) rep.append(' ');
		rep.append(" |\n");
		
		rep.append('+');
		for(int i=0; i<colwidth[0]+2; i++) rep.append('-');
		rep.append('+');
		for(int i=0; i<colwidth[1]+2; i++) rep.append('-');
		rep.append('+');
		rep.append('\n');
		
		// Escaped %% signs produce left-aligned specifiers sized to the column widths, such as "|
		// %-10s | %-5s |".
		String formatstr = String.format("| %%-%ds | %%-%ds |\n", colwidth[0], colwidth[1]);
		for(ReportProperty rp: rs.properties) {
			rep.append(String.format(formatstr, rp.getKey(), rp.getValue()));
		}
		
		
		// Table footer
		rep.append('+');
		for(int i=0; i<colwidth[0]+2; i++) rep.append('-');
		rep.append('+');
		for(int i=0; i<colwidth[1]+2; i++) rep.append('-');
		rep.append('+');
		rep.append('\n');
		
	}
	
	@Override
	public void generateReport(File f) throws IOException {
		
		// Header
		rep.append(String.format("%45s%n", "CABLE REPORT"));
		
		rep.append('\n');
		
		// Tabled sections
		for(ReportSection rs : getSections()) {
			textTable(rs);
			rep.append('\n');
			
			// Do some in-place naive formatting for some elements
			if(rs.sectionName.contains("EEPROM")) {
				for(int ee=0; ee<model.eepromData.length; ee++) {
					rep.append(String.format("EEPROM %s Raw Data\n", model.indexToPortName(ee)));
					rep.append(model.eepromData[ee].formatString(16,8));
					rep.append('\n');
				}
			} else if(rs.sectionName.contains("Eye Diagram")) {
				// This relies on Report adding the lane meta to every Eye Diagram section; a
				// missing key throws here.
				int lane = rs.getMeta("lane");
				rep.append(model.eyes[lane].getEyeData().toString());
			}
		}
		
		// All non-null lanes are printed here, whether or not the eye-scan test completed.
		boolean eyePresent = false;
		for(int ln = 0; ln<model.getTotalLanes(); ln++) {
			if(model.eyes[ln]!=null) {
				eyePresent = true;
				rep.append(String.format("Eye Measurement Lane %s%n", model.indexToLinkName(ln)));
				rep.append(model.eyes[ln].toString());
				rep.append('\n');
			}
		}
		if(!eyePresent) {
			rep.append("Eye measurement not performed\n");
		}
		
		logToDefault(Level.FINE, rep.toString());
		
		// This opens the file without append, so any existing file is replaced.
		BufferedWriter writer = new BufferedWriter(new FileWriter(f));
		writer.write(rep.toString());
		writer.close();
	}

}
