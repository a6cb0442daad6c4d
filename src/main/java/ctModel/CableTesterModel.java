package ctModel;

import ElsanoLogging.ElsanoLoggerInterface;

import SaveState.EnumAutoSaveReport;
import SaveState.StateBoard;

import bravaRa.AutoOptions;

import fendeVo.LinkStatusEnum;
import fendeVo.SidebandStatus;
import fendeVo.SubTest;
import fendeVo.SubTestResult;
import fendeVo.SubTestStatus;
import fendeVo.XmlResponse;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;

import net.jcip.annotations.GuardedBy;

/**
 * Base model for a two-port cable tester with four lanes per port. Subclasses supply the test and
 * polling behaviour. The arrays built in the constructor are all sized links*lanes (8) or links
 * (2), and lane indices are 0..7.
 */
public abstract class CableTesterModel implements ElsanoLoggerInterface {
	public final static int links = 2;
	public final static int lanes = 4;
	protected CTState  state;
	private boolean forceCablePresent;
	protected String testError;
	protected SimpleBooleanProperty[] cablePresent;
	protected SimpleIntegerProperty[] laneMapping;
	public SimpleStringProperty connectedDevice;

	protected double bitsSent[];
	protected EyeData[] eyes;
	public EepromData[] eepromData;
	protected LinkSpeed selectedSpeed;
	protected double eyeHeight[];
	/**
	 * Replaced wholesale by unpluggedState() and merged into by mergeState(). Reads go through
	 * synchronized accessors so a reader never sees a half-swapped reference.
	 */
	@GuardedBy("this") protected XmlResponse currentState;
	protected int[][] cursorSettings;
	public String getTestError() {
		return testError;
	}
	public int[][] getCursorSettings() {
		return cursorSettings;
	}
	protected int eyeRows=0, eyeColumns=0;
	public CommandLog commandLog;
	public SimpleBooleanProperty autoTestEnable;
	protected double passingBer;
	protected double passingEyeHeight;
	/** 
	 * Event flags for GUI control to monitor model events.
	 * Set by the model object when desired, and read by the GUI when checking for new data or results.
	 */
	public SimpleBooleanProperty[] flags;
	protected SimpleBooleanProperty[] eyeDataValid;
	public boolean enableAutoGenerateReport;
	private String autoReportDirectory;
	protected ResultLog resultLog;
	protected HashMap<AutoOptions, Boolean> autoOptions;
	private boolean enableLogging;
	private EnumAutoSaveReport reportType;
	protected Identity identity;
	protected HashMap<String, String> sidebandMapping;
	protected ArrayList<String> sidebandBaseNames;
	private HashMap<String, SidebandStatus> sidebandStatus;
	protected MezzConnectorType mezzType;
	/** Message queue for thread safe interaction between the model and controller */
	public LinkedBlockingQueue<ModelMessage> msgQ;
	public SimpleDoubleProperty testProgress;


	public synchronized List<SubTest> getTestList() {
		return currentState.subTest;
	}

	/**
	 * Keyed by test name, so if two subtests share a name only the last one in the list survives.
	 */
	public HashMap<String, SubTest> getTestMap(){
		HashMap<String, SubTest> subTestMap= new HashMap<String, SubTest>();
		for (SubTest s:getTestList()) {
			subTestMap.put(s.TestName, s);
		}
		return subTestMap;
	}                 

	public double[] getMeasuredBps(){
		return new double[getTotalLanes()];
	}


	public  long getLinkTrainDelay() {
		return 0;
	}
	public void setLinkTrainDelay(long newvalue) {
		// No-op by default
	}

	/**
	 * True only when a subtest named "EEPROM" has completed and passed. If several carry that
	 * name, the last one decides. A missing state or list gives false.
	 */
	public boolean speedDecodeOk() {
		SubTest eeprom = null;
		if (currentState!=null && currentState.subTest!=null) {
			for (SubTest s: currentState.subTest) {
				if (s.TestName.contentEquals("EEPROM")) {
					eeprom = s;
				}
			}
			if (eeprom==null) return false;
			if (eeprom.TestStatus==SubTestStatus.COMPLETE && eeprom.TestResult==SubTestResult.PASSED) {
				return true;
			}
		}
		return false;
	}

	public synchronized void mergeState(XmlResponse newState) {
		currentState.merge(newState);
	}
        
    public HashMap<String, SidebandStatus> getSidebandStatus() {
        return sidebandStatus;
    }

    public void setSidebandStatus(HashMap<String, SidebandStatus> sidebandStatus) {
        this.sidebandStatus = sidebandStatus;
    }

    public synchronized ArrayList<String> getSidebandBaseNames() {
        return sidebandBaseNames;
    }

    public synchronized void setSidebandBaseNames(ArrayList<String> sidebandBaseNames) {
        this.sidebandBaseNames = sidebandBaseNames;
    }

    public synchronized HashMap<String, String> getSidebandMapping() {
        return sidebandMapping;
    }

    public synchronized void setSidebandMapping(
            HashMap<String, String> sidebandMapping) {
        this.sidebandMapping = sidebandMapping;
    }

	public EnumAutoSaveReport getReportType() {
		return reportType;
	}
	public void setReportType(EnumAutoSaveReport reportType) {
		this.reportType = reportType;
	}
	public Identity getIdentity() {
		return identity;
	}

	/**
	 * Check if any event flag is set in this model
	 * @return	True if any flag other than {@link EventFlags#ModelUpdate} are set
	 */
	public boolean getAnyFlagSet() {
		// ModelUpdate is skipped because stateUpdated() toggles it on every change, so its value
		// says nothing about a pending event.
		for (EventFlags f: EventFlags.values()) {
			if (f==EventFlags.ModelUpdate) continue;
			if (flags[f.ordinal()].get()) return true;
		}
		return false;
	}

	public String executeCommand(String command) {
		// No-op by default
		return "";
	}


	public HashMap<AutoOptions, Boolean> getAutoOptions() {
		return autoOptions;
	}

	/**
	 * Retrieve the state of an auto test option
	 * @param opt		The option to query
	 * @return			true if set, false if not set, or not present
	 */
	public boolean getAutoOption(AutoOptions opt) {
		// Missing keys read as false rather than unboxing a null from the map.
		if (autoOptions.containsKey(opt)) {
			return autoOptions.get(opt);
		} else {
			return false;
		}
	}


	public void setAutoOptions(HashMap<AutoOptions, Boolean> opt) {
		this.autoOptions = opt;
	}


	public synchronized RunTestState getRunTestState() {
		return currentState.TestStatus;
	}

	/**
	 * Resize the eye chart data object.
	 * This will clear eye chart data as it creates new eye data objects
	 * 
	 * @param rows		Number of rows in the eye
	 * @param columns	Number of columns in the eye
	 */
	public synchronized void setEyeSize(int rows, int columns) {
		// Same size means no work, which keeps existing eye data, unless unpluggedState() has
		// dropped the EyeData objects, in which case they are made again. Any real resize discards
		// every lane's data. A zero or negative dimension records the size but leaves the old
		// EyeData objects in place.
		if (rows==eyeRows && columns==eyeColumns && eyes[0]!=null) return;
		eyeRows = rows;
		eyeColumns = columns;
		if ((eyeRows>0) && (eyeColumns>0)) {
			for(int i=0;i<links*lanes;i++) {
				eyes[i] = new EyeData(eyeColumns,eyeRows);
				eyes[i].setName(indexToLinkName(i));
				eyes[i].setTargetRate(eyeBerRate);
			}
		}
	}

	public boolean getFlag(EventFlags e) {
		return flags[e.ordinal()].get();
	}

	public void setFlag(EventFlags e, boolean val){
		flags[e.ordinal()].set(val);
	}


	public int getEyeColumns() {
		return eyeColumns;
	}

	public boolean getCablePresent(int link) {
		return cablePresent[link].get();
	}

	/**
	 * Returns a copy made under the EyeData lock, so callers can read it while new data arrives.
	 * Null means no eye has been captured for this lane since unplug.
	 */
	public EyeData getEyeData(int lane) {
		if (eyes[lane]!=null){
            return eyes[lane].getEyeData();
        }
		return null;
	}

	public void shutdown() {
		// No-op by default
	}

	/**
	 * Update the eye curve data for the selected lane
	 * @param lane		Lane for which data will be set. Also see {@link #getEyeData(int)}
	 * @param data		Eye data values in INT containers.
	 * @see	#getEyeData(int)
	 */
	public void setEyeData(int lane, int[][] data) {
		// The lane's EyeData must exist: after unpluggedState() drops it, the next setEyeSize()
		// allocates it again.
		eyes[lane].setEyeData(data);
		logToDefault(Level.INFO, eyes[lane].toString());
	}

	public boolean getAllCablePresent() {
		boolean rv = true;
		for (int i=0;i<links;i++) {
			if (cablePresent[i].get()==false) rv = false;
		}
		return rv;
	}

	public String getCableVendor() {
		// Vendor, model and serial all come from port 0's EEPROM only. An empty array or a null
		// entry gives "".
		if ((eepromData.length==0) || (eepromData[0]==null)) return "";
		return Report.stripWhitespace(eepromData[0].getDecode().getVendorName());
	}

	public String getCableModel() {
		if ((eepromData.length==0) || (eepromData[0]==null)) return "";
		return Report.stripWhitespace(eepromData[0].getDecode().getVendorPart());
	}

	public String getCableSerial() {
		if ((eepromData.length==0) || (eepromData[0]==null)) return "";
		return Report.stripWhitespace(eepromData[0].getDecode().getVendorSerial());
	}

	/**
	 * Toggle the #ModelUpdate flag.
	 */	
	public void stateUpdated() {
		// A toggle rather than a set, so every call fires change listeners even though the value
		// carries no meaning.
		setFlag(EventFlags.ModelUpdate,!getFlag(EventFlags.ModelUpdate));		
	}

	public abstract void startTest();

	protected CableTesterModel() {
		state=CTState.stateIdle;
		connectedDevice = new SimpleStringProperty();
		// getPorts() and getTotalLanes() are overridable, so a subclass override runs here before
		// the subclass's own fields are initialised.
		synchronized (this) {
			currentState = XmlResponse.populatedResponse(getPorts(), getTotalLanes());
		}
		flags = new SimpleBooleanProperty[EventFlags.values().length];
		for (int i=0;i<EventFlags.values().length;i++) {
			flags[i] = new SimpleBooleanProperty();
		}
		connectedDevice.set(""); // sensible initial state
		cablePresent=new SimpleBooleanProperty[links];
		laneMapping = new SimpleIntegerProperty[links*lanes];
		testError = "";
		selectedSpeed = LinkSpeed.SPEED_025; // reasonable default for initial state
		commandLog = new CommandLog();
		eyeDataValid = new SimpleBooleanProperty[getTotalLanes()];
		eepromData = new EepromData[getPorts()];
		autoTestEnable = new SimpleBooleanProperty();
		eyes = new EyeData[getTotalLanes()];
		bitsSent = new double[getTotalLanes()];
		eyeHeight = new double[getTotalLanes()];
        autoOptions = new HashMap<AutoOptions, Boolean>();
        for (AutoOptions opt : AutoOptions.values()) autoOptions.put(opt, false);
		// eepromData is sized by getPorts() but filled up to links. An override returning a
		// different count breaks this loop.
		for(int i=0;i<links;i++) {
			cablePresent[i] = new SimpleBooleanProperty();
			eepromData[i] = new EepromData();
		}
		for(int i=0;i<links*lanes;i++) {
			laneMapping[i] = new SimpleIntegerProperty();
			// This must come after currentState is built, because link status is stored inside
			// currentState rather than in a field of its own.
			setLinkStatus(i, LinkStatusEnum.IDLE);
			eyeDataValid[i] = new SimpleBooleanProperty();
		}
		
		reportType = StateBoard.getStateBoard().getAutoSaveReport();	
        sidebandMapping = new HashMap<String, String>();
        sidebandStatus = new HashMap<String, SidebandStatus>();
		testProgress = new SimpleDoubleProperty();

		msgQ = new LinkedBlockingQueue<ModelMessage>();

		// Runs last because it touches cablePresent, laneMapping, eyes and eyeHeight, which all
		// have to exist by now.
		clearState();
	}


	/**
	 * Add a listener for a specific model flag
	 * 
	 * @param target	The listener to add
	 * @param f			The flag to listen on
	 */
	public void addListener(ChangeListener<Boolean> target, EventFlags f) {
		flags[f.ordinal()].addListener(target);
	}

	/**
	 * Remove a previously registered change listener
	 * @param target	The listener to remove
	 * @param f			The flag the listener is registered to
	 */
	public void removeListener(ChangeListener<Boolean> target, EventFlags f) {
		flags[f.ordinal()].removeListener(target);
	}

	/**
	 * Determine if valid eye data has been captured for this model.
	 * @return	true if any lane has eye data, false if no lane has eye data.
	 */
	public boolean eyeDataValid() {
		// This checks that an EyeData object exists, not that its values were ever filled.
		// setEyeSize() alone makes this true.
		boolean rv = false;
		for (int i=0;i<getTotalLanes();i++) {
			if (eyes[i]!=null) rv = true;
		}
		return rv;
	}

	public void clearState() {
		for (int i=0;i<links;i++) {
			cablePresent[i].set(false);
		}
		autoTestEnable.set(true);
		stateUpdated();
		unpluggedState();
	}

	public void unpluggedState() {
		// The state is replaced once, then every link status in it is set to ERROR.
		synchronized (this) {
			// The sizes are the fixed links and links*lanes here, whereas the constructor uses
			// getPorts()/getTotalLanes().
			currentState = XmlResponse.populatedResponse(links, links*lanes);
		}
		for (int i=0;i<links*lanes;i++) {
			laneMapping[i].set(0);
			setLinkStatus(i,LinkStatusEnum.ERROR);
			eyeDataValid[i].set(false);
			eyes[i] = null;
			eyeHeight[i] = 0;
		}
	}

	public boolean isForceCablePresent() {
		return forceCablePresent;
	}

	public void setForceCablePresent(boolean forceCablePresent) {
		this.forceCablePresent = forceCablePresent;
	}


	/**
	 * The format is a lowercase port letter followed by one digit. For example, "b2" gives 1*4+2 =
	 * 6. Only the second character is parsed, so "a12" reads as lane 1.
	 */
	public int linkNameToIndex(String linkName) {
		if (linkName.contentEquals("UNKNOWN")) return -1;
		int bundle = (linkName.charAt(0)-'a');
		return bundle*lanes+Integer.parseInt(linkName.substring(1, 2));
	}

	public String indexToLinkName(int index) {
		// This is the inverse of linkNameToIndex but uses uppercase letters. For example, 6 gives
		// "B2", which linkNameToIndex would not map back to 6.
		return indexToPortName(index/lanes)+String.valueOf(index%lanes);
	}

	public String indexToPortName(int index) {
		// Every index other than 1, including negatives, maps to "A".
		if (index==1) {
			return "B";
		}
		return "A";
	}

	/**
	 * Generate a directory based on vendor name and part number for this model, creating it if needed
	 * @return		The report directory, or the working directory if it could not be created
	 */
	public File autoReportDirectory() {
		File reportDir = StateBoard.getStateBoard().getReportDirectory();
		String directoryName = reportDir.getPath()+File.separator+
				Report.stripWhitespace(eepromData[0].decode.getVendorName())+File.separator+
				Report.stripWhitespace(eepromData[0].decode.getVendorPart());
		// "?" is stripped so the path stays valid; other characters that are illegal in file names
		// pass through.
		directoryName = directoryName.replace("?","");

		File directory = new File(directoryName);
		if (!directory.exists()) {
			boolean created = directory.mkdirs();
			if (!created) {
				// Something has gone wrong creating this path so fall back to using working directory
				directory = new File(".");
			}
		}

		return directory;
	}

	/**
	 * Generate a base file name for a report based on serial number and current time.
	 * @return		The base file name, without extension
	 */
	public String autoReportFilename() {
		LocalDateTime date = LocalDateTime.now();
		// ISO form such as 2024-01-02T03:04:05.678 becomes 2024-01-02T03-04-05-678. The colon and
		// dot are replaced so the name works on Windows file systems.
		String timeDateString = date.format(DateTimeFormatter.ISO_DATE_TIME);
		timeDateString = timeDateString.replace(':','-');
		timeDateString = timeDateString.replace('.','-');
		return Report.stripWhitespace(eepromData[0].decode.getVendorSerial())+'_'+
				timeDateString;
	}

	
	
	public File autoGenerateReport() throws IOException {
		File f = null;
		Report report;
		// With BOTH, each report calls autoReportFilename() separately, so the two base names can
		// differ by timestamp.
		if ((reportType==EnumAutoSaveReport.TEXT) || (reportType==EnumAutoSaveReport.BOTH)) {
			report = Report.createReport(ReportType.TEXT,this);
			f = new File(autoReportDirectory(),autoReportFilename()+report.extension);
			logToDefault(Level.INFO, "Creating text report "+f.getName());
			report.generateReport(f);
		}
		if ((reportType==EnumAutoSaveReport.PDF) || (reportType==EnumAutoSaveReport.BOTH)) {
			report = Report.createReport(ReportType.PDF,this);
			f = new File(autoReportDirectory(),autoReportFilename()+report.extension);
			logToDefault(Level.INFO, "Creating PDF report "+f.getName());
			report.generateReport(f);		
		}
		// Only the last file written is returned: the PDF for BOTH. Null is returned when the type
		// matches no branch.
		return f;
	}

	/**
	 * Update the bit error rate statistics.
	 */
	public abstract void updateBertStats();

	/**
	 * Called on every pass of {@link #statePollingLoop()}.
	 */
	public abstract void pollAlways();

	/**
	 * Called from {@link #statePollingLoop()} when test completion has been detected.
	 */
	public abstract void pollOnComplete();

	/**
	 * Poll the object state and take appropriate action.
	 * 
	 */
	public void statePollingLoop(){
		logToDefault(Level.FINE, "state="+state);
		pollAlways();
		// Complete is a one-shot latch. It is cleared here and turned into a Report request for
		// the GUI.
		if (getFlag(EventFlags.Complete)) {
			logToDefault(Level.INFO, "Detected test complete");
			pollOnComplete();
			state = CTState.stateRun;
			setFlag(EventFlags.Complete,false);
			setFlag(EventFlags.Report, true);
		}
	}

	public double getPassingEyeHeight() {
		return passingEyeHeight;
	}

	public void setPassingEyeHeight(double passingEyeHeight) {
		this.passingEyeHeight = passingEyeHeight;
	}

	public int getLaneMapping(int lane) {
		return laneMapping[lane].get();
	}

	public synchronized LinkStatusEnum getLinkStatus(int lane) {
		return currentState.linkStatus.Links.linkList.get(lane).Status;
	}

	public synchronized void setLinkStatus(int lane, LinkStatusEnum s) {
		currentState.linkStatus.Links.linkList.get(lane).Status = s;
	}

	public synchronized CTState getState() {
		return state;
	}

	public void setSelectedSpeed(LinkSpeed selectedSpeed) {
		this.selectedSpeed = selectedSpeed;
	}

	public double getEyeHeight(int lane) {
		return eyeHeight[lane];
	}

	public synchronized double getBitsSent(int lane) {
		// Derived rather than stored: Time times the speed in Gbit/s times 1E9. For example, 10 s
		// at 25 gives 2.5E11 bits. The bitsSent array is not consulted.
		return (currentState.Bert.listLinks.get(lane).Time*getSpeedAsFloat()*1E9);
	}

	public double getBitErrors(int lane) {
		return currentState.Bert.listLinks.get(lane).Errors;
	}

	public LinkSpeed getSelectedSpeed() {
		return selectedSpeed;
	}

	public String getSpeedAsString() {
		return selectedSpeed.displayName();
	}

	public Double getSpeedAsFloat() {
		return selectedSpeed.asDouble();
	}

	public int getPorts() {
		return links;
	}

	public int getLanesPerPort() {
		return lanes;
	}


	public int getTotalLanes() {
		return links*lanes;
	}

	protected String eyeBerRate = "1.0E-6";
	protected String testBerRate = "1.0E-6";

	public void setEyeBerRate(String rate) {
		eyeBerRate = rate;
	}

	public String getEyeBerRate() {
		return eyeBerRate;
	}

	public void setTestBerRate(String rate) {
		testBerRate = rate;
	}

	public String getTestBerRate() {
		return testBerRate;
	}

	public synchronized XmlResponse getModelState() {
		return currentState;
	}
}
