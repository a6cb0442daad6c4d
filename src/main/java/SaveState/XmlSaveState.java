/*
 * Holds the saved settings as the JAXB root CableTesterSavedState, with each public field as an
 * element. setDefaults fills only fields that are still null, so values read from the file are
 * kept, and defaultState applies it to an empty instance. The two boolean fields are primitives,
 * so they start as false and setDefaults never touches them.
 */
package SaveState;

import bravaRa.BravaRa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CableTesterSavedState")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class XmlSaveState {
	public EnumAutoSaveReport AutoSaveReport;
	public EnumAutoSaveEvent AutoSaveEvent;
	public File ReportDirectory;
	public List<String> SupportedModel;
	public boolean EnableVirtualTester;
	public Double PassingEyeHeight;
	public boolean EnableCursorView;
	public String LoggingLevel;
	// Builds a new state filled with default values
	public static XmlSaveState defaultState() {
		XmlSaveState rv = new XmlSaveState();
		rv.setDefaults();
		return rv;
	}

	public void setDefaults(){
		if(AutoSaveEvent == null){
			AutoSaveEvent = EnumAutoSaveEvent.NEWCABLE;
		}
		
		if(AutoSaveReport == null) {
			AutoSaveReport = EnumAutoSaveReport.TEXT;
		}
		
		if(ReportDirectory == null) {
			// Creates the reports folder under the app data directory when it is not already a
			// directory.
			ReportDirectory = new File(BravaRa.getAppDataDirectory() + File.separator + "reports");
			if(!ReportDirectory.isDirectory())
				ReportDirectory.mkdirs();
		}
		
		if(SupportedModel == null){
			SupportedModel = new ArrayList<String>();
			SupportedModel.add("QTL2250");
			SupportedModel.add("QTL2550");
			SupportedModel.add("QTL2520");
		}
		
		if(PassingEyeHeight == null){
			PassingEyeHeight = 50.0; 
		}
		
		if(LoggingLevel == null) {
			LoggingLevel = "WARNING";
		}
	}
	/**
	 * Returns false when any of these three fields is null. setDefaults always fills them, and the
	 * other fields are not checked here.
	 */
	public boolean checkIntegrity() {
		if(AutoSaveEvent == null || AutoSaveReport == null || ReportDirectory == null){
			return false;
		}else
			return true;
	}
}
