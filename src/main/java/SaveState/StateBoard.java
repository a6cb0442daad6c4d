/*
 * Keeps the application's saved settings in one lazily created instance backed by
 * CableTester.properties.xml in the app data directory. The constructor reads that file through
 * JAXB and fills any missing fields with defaults. A missing or unreadable file yields the default
 * state instead. Each setter changes the in-memory state and then rewrites the whole file, so a
 * change is saved at once. Getters read only memory and never touch the file.
 */
package SaveState;

import ElsanoLogging.ElsanoLoggerInterface;

import bravaRa.BravaRa;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class StateBoard implements ElsanoLoggerInterface{
	/**
	 * The single shared instance, created on the first call to getStateBoard.
	 */
	private static StateBoard ref = null;

	private XmlSaveState saveState;

	private StateBoard() {
		// Load from file 
		File stateFile = new File(BravaRa.getAppDataDirectory() +  File.separator + "CableTester.properties.xml");
		if(stateFile.exists()) {
			try {
				JAXBContext jaxbContext = JAXBContext.newInstance(XmlSaveState.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				saveState = (XmlSaveState) jaxbUnmarshaller.unmarshal(stateFile);
				// Fields absent from the file unmarshal as null, and this call fills them with
				// defaults.
				saveState.setDefaults();
			} catch (JAXBException e) {
				// A malformed file is replaced by defaults in memory only; the file on disk is not
				// rewritten until a setter runs.
				saveState = XmlSaveState.defaultState();
			}
		}else
			saveState = XmlSaveState.defaultState();
	}

	// Save XML state file 
	private void writeStateFile() {
		File stateFile = new File(BravaRa.getAppDataDirectory() +  File.separator + "CableTester.properties.xml");
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XmlSaveState.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(saveState, stateFile);
		}catch(JAXBException e) {
			// A failed write is only logged, and the in-memory setting stays changed.
			logToDefault(Level.WARNING, "Unable to save properties file " + stateFile.getAbsolutePath());
		}

	}

	/**
	 * Synchronized so that two threads calling at the same time build only one instance and read
	 * the file only once.
	 */
	public static synchronized StateBoard getStateBoard() {
		if(ref == null)
			ref = new StateBoard();
		return ref;
	}

	/* Public methods follow. */

	public EnumAutoSaveEvent getAutoSaveEvent() {
		return saveState.AutoSaveEvent;
	}

	public EnumAutoSaveReport getAutoSaveReport() {
		return saveState.AutoSaveReport;
	}

	public void setAutoSaveEvent(EnumAutoSaveEvent ev) {
		saveState.AutoSaveEvent = ev;
		writeStateFile();
	}

	public void setAutoSaveReport(EnumAutoSaveReport er) {
		saveState.AutoSaveReport = er;
		writeStateFile();
	}
	
	public File getReportDirectory() {
		return saveState.ReportDirectory;
	}

	public void setReportDirectory(File reportDir) {
		saveState.ReportDirectory = reportDir;
		writeStateFile();
	}
	
	public boolean getEnableVirtualTester() { 
		return saveState.EnableVirtualTester;
	}
	
	public List<String> getSupportedDevices(){
		return saveState.SupportedModel;
	}

	public double getPassingEyeHeight() {
		return saveState.PassingEyeHeight;
	}
	
	public boolean getEnableCursorView() {
		return saveState.EnableCursorView;
	}
	
	public void setEnableCursorView(boolean setting) {
		saveState.EnableCursorView = setting;
		writeStateFile();
	}
	
	public Level getLoggingLevel() {
		// Level.parse accepts a level name or an integer value and throws IllegalArgumentException
		// for anything else stored in the file.
		return Level.parse(saveState.LoggingLevel);		
	}
	
	public void setLoggingLevel(Level level) {
		// Applies the new level to the running logger before its name is saved.
		BravaRa.setLoggingLevel(level);
		saveState.LoggingLevel = level.getName();
		writeStateFile();
	}
}
