package ctModel;

import ElsanoLogging.ElsanoLoggerInterface;

import fendeVo.LinkStatusEnum;
import fendeVo.SidebandStatus;
import fendeVo.SubTest;
import fendeVo.SubTestStatus;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Class for creating reports of the test results. Currently supports doing so with text files or, for more advanced reporting, .pdf files
 *
 */
public abstract class Report implements ElsanoLoggerInterface {
	
	/**
	 *  The extension of the report file (".txt" or ".pdf")
	 */
	public String extension = "";
	
	/**
	 * Reference to the model data which contains all of the test results to put into the report
	 */
	protected CableTesterModel model;
	
	/**
	 * Creates a new report object for a given model.
	 * 
	 * @param model Model to use for data gathering
	 */
	protected Report(CableTesterModel model) {
		this.model = model;
	}
	
	/**
	 * Gets the basic (extension-less) filename that should be used for this report. Consists of a concatenation of the vendor name, part number, and serial number in it.
	 * 
	 * @return String containing the base file name
	 */
	public String getBasename() {
		// Only the first EEPROM entry names the file, so every report for the same cable gets the
		// same basename and a later report overwrites an earlier one.
		return model.eepromData[0].decode.getVendorName()+'_'+model.eepromData[0].decode.getVendorPart()+'_'+model.eepromData[0].decode.getVendorSerial();
	}
	
	/**
	 * Generates a list of report sections that summarize all of the properties gathered from the test in a variety of different, logical sections. This is used by subclasses to actually format the data differently.
	 * 
	 * @return ArrayList containing a list of all of the report sections
	 */
	public ArrayList<ReportSection> getSections() {
		// The order in which sections are added here is the order in which both text and PDF
		// reports print them.
		ArrayList<ReportSection> sections = new ArrayList<ReportSection>();
		HashMap<String, SubTest> testMap = model.getTestMap();
		
		// Summary section
		// Contains date, eeprom properties that everyone wants access to, and overall test result
		ArrayList<ReportProperty> summaryItems = new ArrayList<ReportProperty>();
		// The timestamp is taken when the sections are built, not when the file is written.
		summaryItems.add(new ReportProperty("Created on", getDateTime()));
		summaryItems.add(new ReportProperty("Vendor", model.eepromData[0].decode.getVendorName()));
		summaryItems.add(new ReportProperty("Model", model.eepromData[0].decode.getVendorPart()));
		summaryItems.add(new ReportProperty("Serial No", model.eepromData[0].decode.getVendorSerial()));
		summaryItems.add(new ReportProperty("Test Speed", model.getSpeedAsString()));
		summaryItems.add(new ReportProperty("Test Result", model.getRunTestState().toString()));
		String err = model.getTestError();
		// This compares references, not contents, so a non-empty-looking message built at runtime
		// still passes, and an empty string that is not the interned literal also passes.
		if(err!="") summaryItems.add(new ReportProperty("Error Msg", err));
		ReportSection summary = new ReportSection("Summary", "Description", "Value", summaryItems);
		sections.add(summary);
		
		// Test Steps
		// List of all steps in the cable test with results
		ArrayList<ReportProperty> stepItems = new ArrayList<ReportProperty>();
		String error = null;
		boolean errorFound = false;
		List<SubTest> subTestList = model.getTestList();
		// Null entries in the test list are skipped, so they produce no row.
		for (SubTest s:subTestList) 
		{
			if(s==null) continue;
			String testResult;
			//Show complete or on-going phase states in results column
			if (s.TestStatus == SubTestStatus.COMPLETE)
			{
				testResult = s.TestResult.toString();
			}
			else
			{
				testResult = s.TestStatus.toString();
			}
			stepItems.add(new ReportProperty(s.TestName, testResult));
			
			// Only the first step with an error is reported; errors from later steps are dropped.
			if ((errorFound == false) && (s.TestError != null))
			{
				errorFound = true;
				error = s.TestError;
			}
			
		}
		
		// The error row is appended after all step rows so that it ends the section.
		if(errorFound == true)
		{
			stepItems.add(new ReportProperty("Error Message", error));
		}
		ReportSection steps = new ReportSection("Test Steps", "Step Name", "Result", stepItems);
		sections.add(steps);
		
		// Link Training measurements
		if(testMap.containsKey("TRAINING") && testMap.get("TRAINING").TestStatus==SubTestStatus.COMPLETE) {
			ArrayList<ReportProperty> linkItems = new ArrayList<ReportProperty>();
			for(int ln = 0; ln<model.getTotalLanes(); ln++) {
				LinkStatusEnum status = model.getLinkStatus(ln);
				linkItems.add(new ReportProperty(model.indexToLinkName(ln), status.name()));
				
			}
			ReportSection link = new ReportSection("Link Training", "Lane", "Status", linkItems);
			sections.add(link);
		}
		
		// Link Mapping
		if(testMap.containsKey("LINK-MAPPING") && testMap.get("LINK-MAPPING").TestStatus==SubTestStatus.COMPLETE) {
			ArrayList<ReportProperty> linkItems = new ArrayList<ReportProperty>();
			
			// Create link map
			for(int ln = 0; ln<model.getTotalLanes(); ln++) {
				// getLaneMapping returns a lane index, which is turned into a link name here, so
				// each row reads as source lane to destination lane.
				linkItems.add(new ReportProperty(model.indexToLinkName(ln), model.indexToLinkName(model.getLaneMapping(ln))));
			}
			ReportSection linkmap = new ReportSection("Link Mapping", "From", "To", linkItems);
			sections.add(linkmap);
			
			// Sideband Status
			ArrayList<ReportProperty> sideItems = new ArrayList<ReportProperty>();
			HashMap<String, SidebandStatus> sbStatus = model.getSidebandStatus();
			HashMap<String, String> sbMap = model.getSidebandMapping();
			// Row order follows the HashMap key order, which is not sorted and may differ between
			// runs.
			for(String sb: sbStatus.keySet()) {
				String connection;
				// Only directly connected sidebands show their mapped partner; every other status
				// prints the status name itself.
				if(sbStatus.get(sb) == SidebandStatus.DIRECT_CONNECT) connection = sbMap.get(sb);
				else connection = sbStatus.get(sb).toString();
				sideItems.add(new ReportProperty(sb, connection));
			}
			ReportSection sidemap = new ReportSection("Sideband Mapping", "From", "To", sideItems);
			sections.add(sidemap);
		}
		
		// EEPROM decoded contents
		if(testMap.containsKey("EEPROM") && testMap.get("EEPROM").TestStatus==SubTestStatus.COMPLETE) {
			ArrayList<ReportProperty> eeItems = getEepromProperties();
			ReportSection eeprom = new ReportSection("EEPROM Contents", "Decoded Item", "Value", eeItems);
			sections.add(eeprom);
		}
		
		// Eye-height
		if(testMap.containsKey("EYE-HEIGHT") && testMap.get("EYE-HEIGHT").TestStatus==SubTestStatus.COMPLETE) {
			ArrayList<ReportProperty> eyeItems = new ArrayList<ReportProperty>();
			for(int ln=0; ln<model.getTotalLanes(); ln++) {
				// Lanes without a measured eye are skipped, so this table can hold fewer rows than
				// there are lanes.
				if(model.eyes[ln]!=null) {
					// Heights are rounded to whole numbers and right-aligned in five characters,
					// for example 37.6 becomes "   38".
					eyeItems.add(new ReportProperty(model.indexToLinkName(ln), String.format("%5.0f", model.eyes[ln].eyeHeight)));
				}
			}
			ReportSection eyeheight = new ReportSection("Eye Height Measurements", "Lane", "Height", eyeItems);
			sections.add(eyeheight);
		}
		
		// Eye diagrams
		if(testMap.containsKey("EYE-SCAN") && testMap.get("EYE-SCAN").TestStatus==SubTestStatus.COMPLETE) {
			for(int ln=0; ln<model.getTotalLanes(); ln++) {
				if(model.eyes[ln]!=null) {
					ArrayList<ReportProperty> diagItems = new ArrayList<ReportProperty>();
					diagItems.add(new ReportProperty("Target BER", model.eyes[ln].getTargetRate()));
					// One section is created per lane. The lane index is stored as meta so that
					// renderers can fetch the eye data for this section.
					ReportSection eyediag = new ReportSection("Eye Diagram "+model.indexToLinkName(ln), "Param", "Value", diagItems);
					eyediag.setMeta("lane", ln);
					sections.add(eyediag);
				}
			}
		}
		return sections;
	}
	
	/**
	 * Gets the extension for the report file.
	 * 
	 * @return String containing the file extension (with preceeding "." for most report options)
	 */
	public String getExtension() {
		return this.extension;
	}
	
	/**
	 * Sets the extension for the report file.
	 * 
	 * @param extension String containing the file extension (with preceeding "." for most report options)
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	/**
	 * Gets the filename for the report (basename + extension)
	 * 
	 * @return String containing the filename of the report
	 */
	public String getFilename() {
		return getBasename() + getExtension();
	}
	
	/**
	 * Static factory method which returns a subclass of Report that generates reports based on the specified ReportType
	 * 
	 * @param type Type (and thus the file extension) of the report to generate
	 * @param model Model that contains the test data that will be reported
	 * @return Report object that will be used to generate the report
	 */
	public static Report createReport(ReportType type, CableTesterModel model) {
		if(type==ReportType.TEXT) {
			return new TextReport(model);
		}
		if(type==ReportType.PDF) {
			return new PdfReport(model);
		}
		// Any other type, including null, yields null, so callers must check the result.
		return null;
	}
	
	/**
	 * Gets the current date and time (as a String) using the pattern "yyyy/MM/dd HH:mm:ss"
	 * 
	 * @return String containing the current date and time
	 */
	public static String getDateTime() {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
		LocalDateTime now = LocalDateTime.now();  
		return dtf.format(now);  
	}
	
	/**
	 * Generates the report and writes it to the specified file. Used by subclasses to actually implement report generation.
	 * 
	 * @param f File to write report to
	 * @throws IOException Thrown if an I/O error occurs when writing to the file
	 */
	public abstract void generateReport(File f) throws IOException;
	
	/**
	 * Generates the report and writes it to a file with the auto-generated filename
	 * 
	 * @throws IOException Thrown if an I/O error occurs when writing to the file
	 */
	public void generateReport() throws IOException {
		// The path is relative, so the file is written to the process working directory.
		File f = new File(getFilename());
		generateReport(f);
	}
	
	/**
	 * Removes whitespace at the start and end of the given string, leaving the center as-is, and drops any non-printable ascii characters. Lack of a string is handled by converting null to the empty string "".
	 * 
	 * @param x String to clean up
	 * @return New copy of the cleaned-up string
	 */
	public static String stripWhitespace(String x) {
		if(x==null) return "";
		// The edges are trimmed first and then all non-printable characters are removed, so
		// whitespace-like control characters inside the string are dropped too. For example, "
		// A\tB " becomes "AB".
		String t = x.replaceAll("^\\s*", "");
		t = t.replaceAll("\\s*$", "");
		t = t.replaceAll("[^\\x20-\\x7e]", "");
		return t;
	}
	
	/**
	 * Removes a single whitespace character at the start of the given string, as well as any non-printable ascii characters. Lack of a string is handled by converting null to the empty string "".
	 * 
	 * @param x String to clean up
	 * @return New copy of the cleaned-up string
	 */
	public static String cleanString(String x) {
		if(x==null) return "";
		// Only one leading whitespace character is removed and trailing whitespace is kept. For
		// example, "  A " becomes " A ".
		return x.replaceAll("^\\s", "").replaceAll("[^\\x20-\\x7e]", "");
	}

	/**
	 * Builds the same lane/status rows as the Link Training section, without checking whether
	 * training completed.
	 */
	public ArrayList<ReportProperty> getLinkTrainingProperties() 
	{
		ArrayList<ReportProperty> rv = new ArrayList<ReportProperty>();
		
		for(int ln=0; ln<model.getTotalLanes(); ln++) 
		{
			LinkStatusEnum status = model.getLinkStatus(ln);
			rv.add(new ReportProperty(model.indexToLinkName(ln), status.name()));
		}
		return rv;
	}
	
	public ArrayList<ReportProperty> getEepromProperties() 
	{
		ArrayList<ReportProperty> rv = new ArrayList<ReportProperty>();
	
		// Only the decoded properties of the first EEPROM are listed.
		for(Map.Entry<String, String> ep : model.eepromData[0].decode.getByName().entrySet())
		{
			rv.add(new ReportProperty(ep.getKey(),ep.getValue()));
		}
		return rv;
	}
}
