/*
 * Drives a connected cable tester through a text command interface, turning every query and
 * setting into a command string sent through the comms interface while holding this object's lock.
 * Replies are read by three helpers for single-line, multi-line and XML output, and XML replies
 * are merged into the inherited model state. create builds the model, reads the identity and
 * current speed, publishes the state, then starts a polling thread. That thread loads any
 * already-passed test, then loops every 100 ms: it pushes auto-test changes, then calls
 * statePollingLoop and stateUpdated, until shutdown clears the enable flag. Link names, port names
 * and sideband data are fetched from the device on first use and cached.
 */
package fenreTix;

import SaveState.StateBoard;

import bravaRa.AutoOptions;
import bravaRa.BravaRa;
import bravaRa.Dialogs;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;

import fendeVo.LinkItemStatus;
import fendeVo.LinkPort;
import fendeVo.LinkSideband;
import fendeVo.LinkStatusEnum;
import fendeVo.ResponseFactory;
import fendeVo.SidebandStatus;
import fendeVo.SubTest;
import fendeVo.XmlResponse;

import ctModel.CTState;
import ctModel.CableTesterModel;
import ctModel.EepromData;
import ctModel.EventFlags;
import ctModel.Identity;
import ctModel.LinkSpeed;
import ctModel.ModelMessage;
import ctModel.ModelMessageType;
import ctModel.RunTestState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;

/**
 * This class is responsible for managing the data model of the application
 * for a physical device reached through a comms interface.
 */
public class PhysicalModel extends CableTesterModel implements ChangeListener<Boolean>, Runnable {
	
	/**
	 * Every device command goes through this interface, always inside synchronized(this), so
	 * commands from the polling thread and from UI callers never interleave.
	 */
	private CommsInterfaceBase iface;
	private Thread pollingThread;
	/**
	 * Volatile because shutdown writes it from another thread while the polling loop reads it.
	 */
	private volatile boolean enablePollingThread;
	/**
	 * Set by the changed listener and cleared by the polling loop once the matching AUTO:ENABLE
	 * command is sent; both sides hold the object lock.
	 */
	private boolean autoTestChanged;
	/**
	 * Set when the device's interrupt flags include CAB_CHANGE.
	 */
	private boolean cableChange;
	private RunTestState lastState =  RunTestState.IDLE;

	/**
	 * One lowercase name per lane, links*lanes entries in port order; an empty array means the
	 * names have not been fetched yet.
	 */
	private String linkNames[];
	private String portNames[];
	
	private SpeedMeasurement speedMeasurement; 
	
	/**
	 * The identity is read and the device speed queried during construction, so the comms
	 * interface must already be usable.
	 */
	private PhysicalModel(CommsInterfaceBase iface) {
		if (eepromData[0] == null) {
			logToDefault(Level.INFO,"Eeprom data is null");
		}
		this.iface = iface;
		autoTestChanged = false;
		enablePollingThread = true;
		pollingThread = new Thread(this);
		pollingThread.setName("PhysicalModel");
		connectedDevice.set(iface.getCommsSerialNo());
		speedMeasurement = new SpeedMeasurement(getTotalLanes(), 20);
		setIdentity();
		linkNames = new String[0];
		portNames = new String[0];
		getDeviceSpeed();
	}

	/**
	 * Method to create the module
	 * @param iface  Comms interface of the connected device
	 * @return The new module
	 */
	public static CableTesterModel create(CommsInterfaceBase iface) {
		// stateUpdated runs before the polling thread starts, so listeners see the initial state
		// before any polling result.
		PhysicalModel newmodel = new PhysicalModel(iface);
		newmodel.stateUpdated();
		newmodel.pollingThread.start();
		return newmodel;
	}

	private void getDeviceSpeed() {
		
		String result = execStringCommand("LINK:SPEED?");
		selectedSpeed = LinkSpeed.fromDisplayName(result);	
	}
	
	@Override
	public List<SubTest> getTestList() {
		updateDeviceStatus();
		return super.getTestList();
	}

	@Override
	public double[] getMeasuredBps() {
		return speedMeasurement.getBps();
	}

	@Override
	public String executeCommand(String command) {
		return execLongStringCommand(command);
	}

	/**
	 * Expects a reply such as "0x00ff": at least six characters, with the two-character prefix
	 * dropped and the rest parsed as hex (255). A shorter reply, including the empty string
	 * returned on a comms error, gives -1.
	 */
	private int readRegister(int regAddr) {
		String s = execStringCommand(String.format("READ 0x%04x", regAddr));
		if (s.length() >= 6) {
			return Integer.parseInt(s.substring(2), 16);
		}
		return (-1);
	}

	private void writeRegister(int regAddr, int value) {
		execStringCommand(String.format("WRITE 0x%04x 0x%04x", regAddr, value));

	}

	/**
	 * Sets bit 0x100 in the lane's control register while reading three 16-bit words from the top
	 * down, then restores the original value. For lane 1 the control register is 0x310 and the
	 * words come from 0x313, 0x312 and 0x311, each shifted in below the previous one, giving a
	 * 48-bit count.
	 */
	private long readSampleCounter(int lane) {
		int value = readRegister(0x300 + 0x10 * lane);
		int newvalue = (value | 0x100);
		writeRegister(0x300 + 0x10 * lane,  newvalue);
		long count = 0;
		for (int i = 0; i < 3; i++) {
			int temp = readRegister(0x303 + 0x10 * lane - i);
			count = (count << 16) + temp;
		}
		writeRegister(0x300 + 0x10 * lane, value);
		return (count);
	}


	/**
	 * Port names fill one entry per port, and each port's lane names fill consecutive entries in
	 * linkNames. Names are lowercased so linkNameToIndex can match them in any case.
	 */
	private void setLinkNames() {
		XmlResponse linkInfo = execXmlCommand("LINK:NAMES:XML?");
		assert(linkInfo.Error == null);
		this.linkNames = new String[links*lanes];
		this.portNames = new String[links];
		int ptr = 0;
		int portPtr = 0;
		for (LinkPort lp : linkInfo.linkNames.ports) {
			portNames[portPtr++] = lp.Name;
			for (String n : lp.lanes) {
				this.linkNames[ptr++]=n.toLowerCase();
			}
		}
	}

	@Override
	public void setSelectedSpeed(LinkSpeed speedIndex)
	{
		// Acts only when the speed changes. After the command, the state and speed samples are
		// cleared, cables re-polled and a test restarted if a cable is present or forced. The
		// speed is then read back, so selectedSpeed holds what the device reports.
		if (speedIndex != getSelectedSpeed()) {
			logToDefault(Level.FINE,"speedIndex = " + speedIndex + ", getSelectedSpeed()=" + getSelectedSpeed());
			execStringCommand(String.format("LINK:SPEED %s",speedIndex.displayName()));
			logToDefault(Level.INFO,"Device speed set to " + selectedSpeed);
			clearState();
			speedMeasurement.clear();
			pollCablePresent();
			if (isForceCablePresent() || this.getAllCablePresent())
				execStringCommand("RUN:TEST");
			getDeviceSpeed();
		}
	}

		
	
	private void lazySetLinkNames() {
		if (linkNames.length == 0)
			setLinkNames();
	}
	
	@Override
	public String indexToLinkName(int index)
	{
		lazySetLinkNames();
		// A negative index, such as the -1 that linkNameToIndex returns for an unknown name, gives
		// "BAD-LINK" instead of an array access.
		if (index>=0)
		return linkNames[index];
		return "BAD-LINK";
	}
	
	@Override
	public String indexToPortName(int index)
	{
		lazySetLinkNames();
		return portNames[index];
	}
	
	@Override
	public long getLinkTrainDelay()
	{
		String val1 = execStringCommand("REG:READ 0x02BC");
		String val2 = execStringCommand("REG:READ 0x02BD");
		
		long rv =0;
		try {
			// The train delay is split over two 16-bit registers, low word at 0x02BC and high word
			// at 0x02BD; e.g. 0x0001 and 0x0002 give 0x00020001. Any unparsable or short word,
			// such as the empty reply of a comms error, makes the whole value 0.
			rv=Integer.parseInt(val1.substring(2), 16) | 
					(Integer.parseInt(val2.substring(2),16)<<16);
		} catch (NumberFormatException | StringIndexOutOfBoundsException e)
		{
			//be tolerant of errors and assume just that setting is zero
			rv = 0;
		}
		
		return rv;
	}
	
	@Override
	public void setLinkTrainDelay(long newvalue)
	{
		// Splits the value into two 16-bit words, e.g. 0x00020001 gives lower 0x0001 and upper
		// 0x0002; bits above 31 are dropped.
		String lower = String.format("0x%04x",newvalue&0xFFFF);
		String upper = String.format("0x%04x",(newvalue>>16)&0xFFFF);
		execStringCommand("REG:WRITE 0x02BC " + lower);
		execStringCommand("REG:WRITE 0x02BD " + upper);
		
	}

	/**
	 * Each name is followed by one space, so the result ends with a trailing space.
	 */
	public String getAllLinkNames() {
		StringBuilder sb = new StringBuilder();
		lazySetLinkNames();

		for (String s : linkNames) {
			sb.append(s);
			sb.append(" ");
		}
		return (sb.toString());
	}
	
	@Override
	public int linkNameToIndex(String linkName) {
		lazySetLinkNames();
		for (int i = 0; i < linkNames.length; i++) {
			if (linkName.toLowerCase().equals(linkNames[i])) {
				return (i);
			}
		}
		logToDefault(Level.SEVERE,"Unable to convert " + linkName + " to a valid lane number, valid link names are:" + getAllLinkNames());
		return (-1);
	}
	
	@Override
	public void setEyeBerRate(String rate) {
		// The rate is sent to every lane, but the read-back below queries lane 0 only.
		for (int i=0;i<this.getTotalLanes();i++) {
			execStringCommand(String.format("EYE:%s:RATE %s",indexToLinkName(i),rate));
		}
		this.eyeBerRate = rate;
	}
	
	@Override
	public String getEyeBerRate() {
		return execStringCommand(String.format("EYE:%s:RATE?",indexToLinkName(0)));
	}
	
	@Override
	public void setTestBerRate(String rate) {
		execStringCommand(String.format("BERT:RATE %s",rate));
		this.testBerRate = rate;
	} 
	
	@Override
	public String getTestBerRate() {
		return execStringCommand("BERT:RATE?");
	}
	
	
	/**
	 * Called for its side effect: execXmlCommand merges the RUN:STAT reply into the inherited
	 * model state.
	 */
	private void updateDeviceStatus() {
		XmlResponse runTestResult = execXmlCommand("RUN:STAT:XML?");
		// set defaults where the response left the elements null
		if (runTestResult.subTest == null) {
			runTestResult.subTest = new ArrayList<SubTest>();	//start with empty list
		}
		if (runTestResult.TestStatus == null) {
			runTestResult.TestStatus = RunTestState.IDLE;
		}
	}
	
	/**
	 * An unknown run state aborts before any flag is touched. Otherwise the Complete, Fault and
	 * Report flags are cleared on every poll and then set again from the comma-separated RUN:INT?
	 * reply. For example, "FAULT,COMPLETE" sets both flags and queues TEST_COMPLETE. An empty
	 * reply from a comms error splits to one empty token that matches nothing.
	 */
	private void checkFlags() {
		updateDeviceStatus();
		try {
			lastState = getRunTestState();
		} catch (IllegalArgumentException e) {
			logToDefault(Level.WARNING,"Unknown run state received");
			return;
		}
		
		if (getRunTestState() == RunTestState.RUNNING) {
			state = CTState.stateBusy;
		}
		
		setFlag(EventFlags.Complete,false);
		setFlag(EventFlags.Fault,false);
		setFlag(EventFlags.Report,false);
		String flagResult = execStringCommand("RUN:INT?");
		synchronized (this) {
			if (!flagResult.contentEquals("NONE")) {
				for (String r : flagResult.split(",")) {
					if (r.contentEquals("TEST_RUN")) {
						//ignore
					} else if (r.contentEquals("PAT_CHANGE")) {
						//ignore
					} else if (r.contentEquals("FAULT")) {
						setFlag(EventFlags.Fault, true);
					} else if (r.contentEquals("COMPLETE")) {
						setFlag(EventFlags.Complete, true);
						msgQ.add(new ModelMessage(ModelMessageType.TEST_COMPLETE));
	
					} else if (r.contentEquals("CAB_CHANGE")) {
						cableChange = true;
					}
				}
			}
		}
	}

	/**
	 * Returns the first reply line trimmed, or "" on a comms error or an empty reply. Only
	 * commands that get a reply are appended to the command log.
	 */
	private String execStringCommand(String cmd) {
		CmdStruct c = new CmdStruct(cmd);
		synchronized (this) {
			iface.executeCommand(c);
		}
		if (c.commsError) {
			logToDefault(Level.WARNING,String.format("Error executing command %s",cmd));
			return ("");
		}
		if (c.response.size() >= 1) {
			commandLog.post(commandLog.get() + cmd + '\n' + c.response.get(0) + '\n');
			logToDefault(Level.INFO,String.format("Executed: %s Response: %s",cmd,c.response.get(0).trim()));
			return c.response.get(0).trim();
		} else {
			return "";
		}
	}

	/**
	 * Joins every reply line except the last, each followed by a newline. With lines a, b, c the
	 * result is "a\nb\n", and a one-line reply gives "".
	 */
	private String execLongStringCommand(String cmd) {
		CmdStruct c = new CmdStruct(cmd);
		synchronized (this) {
			iface.executeCommand(c);
		}
		if (c.commsError) {
			logToDefault(Level.WARNING,String.format("Error executing command %s",cmd));
			return ("");
		}
		if (c.response.size() >= 1) {
			StringBuffer rv = new StringBuffer();
			for (int i = 0; i < c.response.size()-1; i++) {
				rv.append(c.response.get(i) + '\n');
			}
			logToDefault(Level.INFO,String.format("Executed: %s Response: %s",cmd,rv.toString()));
			return rv.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * On a comms error the result is a fresh XmlResponse with only Error set and nothing is
	 * merged, so callers check Error before reading other fields. Otherwise every reply line but
	 * the last is joined, unmarshalled and merged into the model state.
	 */
	private XmlResponse execXmlCommand(String cmd) {
		CmdStruct c = new CmdStruct(cmd);
		synchronized (this) {
			iface.executeCommand(c);
		}
		if (c.commsError) {
			String errmsg = String.format("Error executing command %s",cmd);
			logToDefault(Level.WARNING,errmsg);
			commandLog.post(commandLog.get() + cmd + "\nERROR\n");
			XmlResponse errorResponse = new XmlResponse();
			errorResponse.Error = errmsg;
			return errorResponse;
		}

		StringBuffer rv = new StringBuffer();
		for (int i = 0; i < c.response.size()-1; i++) {
			rv.append(c.response.get(i) + '\n');
		}
		logToDefault(Level.INFO,String.format("Executed: %s",cmd));
		logToDefault(Level.FINE,String.format("XML Response: %s", rv.toString()));
		commandLog.post(commandLog.get() + cmd + '\n' + rv.toString());
		
		XmlResponse xrv = ResponseFactory.unmarshalResponse(rv.toString());

		mergeState(xrv);
		
		return xrv;
	}

	/**
	 * The whole reply list goes to Identity. An IndexOutOfBoundsException from a short reply is
	 * logged and the identity is left as it was.
	 */
	private void setIdentity() {
		CmdStruct c = new CmdStruct("*IDN?");
		synchronized (this) {
			iface.executeCommand(c);
		}
		if (c.commsError) { 
			logToDefault(Level.WARNING,"Error executing IDN command");
		} else {
			try {
				System.out.println("setIdentity response:" + c.response.toString());
				identity = new Identity(c.response);
			} catch (IndexOutOfBoundsException e) {
				BravaRa.logException(e);
				e.printStackTrace();
			}
		}
	}


	/**
	 * Needs an exact match, so the empty reply of a comms error reads as false.
	 */
	private boolean execBoolCommand(String cmd, String expectedTrue) {
		return(expectedTrue.equals(execStringCommand(cmd)));
	}


	/**
	 * Port letters come from the index: 0 queries "CABLE:A:PRESENT?" and 2 queries
	 * "CABLE:C:PRESENT?".
	 */
	public void pollCablePresent() {
		for (int i=0;i<links;i++) {
			boolean pres = execBoolCommand(String.format("CABLE:%c:PRESENT?", i + 'A'), "YES");
			cablePresent[i].set(pres);
		}
	}
	/**
	 * Fetches only while either cached value is null. On an error both stay unset and the fetch is
	 * retried on the next call.
	 */
	private void lazySetSidebands() {
		if (sidebandBaseNames == null || sidebandMapping == null) {
			XmlResponse status = execXmlCommand("LINK:XML?");
			if (status.Error == null) {
				setSidebandMapping(status.linkStatus.getSidebandMapping());
				setSidebandBaseNames(status.linkStatus.getSidebandBaseNames());
			}
		}
	}
	
	@Override
	synchronized public ArrayList<String> getSidebandBaseNames() {
		lazySetSidebands();
		return super.getSidebandBaseNames();
	}

	@Override
	synchronized public HashMap<String, String> getSidebandMapping() {
		lazySetSidebands();
		return sidebandMapping;
	}
	
	/**
	 * Every reported lane gets its partner's index, or -1 while the device still reports UNKNOWN.
	 * The sideband mapping, names and status are then refreshed from the same reply. When every
	 * lane is mapped, lanes 0 and 1 are checked for mutual pairing, e.g. 0->1 with 1->0. Last,
	 * each lane's link status is stored. An unknown status value stops that loop with a warning.
	 */
	public void pollMappingComplete() {
		XmlResponse status;
		boolean mapped = true;
		status = execXmlCommand("LINK:XML?");
		if ((status.Error == null) && status.linkDataValid(this.getTotalLanes())) {
			for (LinkItemStatus lis : status.linkStatus.Links.linkList) {
				int lane = linkNameToIndex(lis.Name);
				if (lis.MappedRx.contentEquals("UNKNOWN")) {
					mapped = false;
					laneMapping[lane].set(-1);
					logToDefault(Level.INFO,String.format("Lane mapping of %d(%s) is %s", lane, lis.Name,lis.MappedRx));
				} else {
					int mapping = linkNameToIndex(lis.MappedRx);
					laneMapping[lane].set(mapping);
					logToDefault(Level.INFO,String.format("Lane mapping of %d(%s)->%d(%s)", lane, lis.Name, mapping, lis.MappedRx));
				}				
			}		
			setSidebandMapping(status.linkStatus.getSidebandMapping());
			setSidebandBaseNames(status.linkStatus.getSidebandBaseNames());
			HashMap<String, SidebandStatus> sbstat = new HashMap<String,SidebandStatus>();
			for (LinkSideband sideband : status.linkStatus.Sidebands.sidebandList) {
				sbstat.put(sideband.Name,sideband.Status);
			}
			setSidebandStatus(sbstat);
			boolean pass = true;
			if (mapped) {
				logToDefault(Level.INFO,"Changing to train state");
				for (int ln=0;ln<2;ln++) {
					int partner = this.laneMapping[ln].get();
					int reverse_map = this.laneMapping[partner].get();
					if (reverse_map!=ln) {
						pass = false;
						logToDefault(Level.FINE,String.format("Lane mapping failed, %d->%d != %d->%d", ln, partner,partner,reverse_map));						
					}
				}
			}
			boolean trained =true;
			try {
				for (LinkItemStatus lis : status.linkStatus.Links.linkList) {
					int lane = linkNameToIndex(lis.Name);
					assert(lane<this.getTotalLanes());
					setLinkStatus(lane,lis.Status);
					if (this.getLinkStatus(lane) != LinkStatusEnum.TRAINED) {
						trained = false;
						logToDefault(Level.WARNING,String.format("Link training for lane %d=%s", lane, getLinkStatus(lane).name()));
					} else {
						logToDefault(Level.FINE,String.format("Link training for lane %d=%s", lane, getLinkStatus(lane).name()));
					}
				}
			} catch (IllegalArgumentException e) {
				logToDefault(Level.WARNING,"Unknown link status received");
			}
		}
	}
	
	/**
	 * Expects a percentage such as "45%": the last character is dropped and 45 becomes 0.45. Any
	 * failure, including an empty reply, gives 0.
	 */
	private void getTestProgress() {
		String progress = this.execStringCommand("RUN:PROG?").trim();
		double dprog = 0.0;
		try {
			dprog = Double.parseDouble(progress.substring(0, progress.length()-1))/100.0;
		} catch (Exception e)
		{
			dprog = 0.0;
		}
		testProgress.set(dprog);
	}
	
	/**
	 * A running test is stopped first. A new one starts only if every cable is present or presence
	 * is forced. A warning dialog is shown when the reply contains FAIL or no cable is found.
	 */
	@Override
	public void startTest() {
		this.clearState();
		this.pollCablePresent();
		speedMeasurement.clear();
		// stop any running test before starting a new one
		if (this.execBoolCommand("RUN:TEST?", "RUNNING")) {
			execStringCommand("RUN:STOP");
		}
		
		
		if (this.getAllCablePresent() || this.isForceCablePresent()) {
			String result = execStringCommand("RUN:TEST");
			if (result.contains("FAIL")) {
				Alert alert = new Alert(Alert.AlertType.WARNING, "Unit returned " + result);
				alert.showAndWait();
			}
		} else {
			String message = "No cable detected in system.\nIf cable does not have a presence pin, enable 'Force Cable Present' from device menu.";
			Alert alert = new Alert(Alert.AlertType.WARNING, message);
			alert.showAndWait();
		}
		updateDeviceStatus();
	}

	/**
	 * Port names are part of the command, so they are loaded first. Only the first page of the
	 * first EEPROM entry is stored. A reply missing those elements raises the exception dialog,
	 * and an error reply resets that port to an empty EepromData.
	 */
	public void getEepromData() {
		if (portNames.length == 0)
			setLinkNames();
		for (int i=0;i<links;i++) {
			XmlResponse eeData = execXmlCommand("CABLE:" + portNames[i] + ":EEPROM:XML?");
			if (eeData.Error == null) {
				try {
					eepromData[i].setData(eeData.eeprom.get(0).pages.get(0).toBytes());
					eepromData[i].setDecode(eeData.eeprom.get(0).Decode);
				} catch (NullPointerException e) {
					Dialogs.exceptionDialog(e ,"Unable to retrieve EEPROM data");
				}
				
			} else {
				eepromData[i] = new EepromData();
			}
		}

	}

	/**
	 * A lane reporting FAIL:BUSY keeps the state from moving to run. A COMPLETE lane copies its
	 * eye data, with the display name forced to the link name. Error replies and other statuses
	 * leave the state change unaffected.
	 */
	public void pollEyeMeasure() {
		XmlResponse eyeData;
		boolean trained = true;
		boolean busy = true;
		for (int ln=0;ln<links*lanes;ln++) {
			eyeData = execXmlCommand("EYE:"+this.indexToLinkName(ln)+":XML?");
			if (eyeData.Error==null) {
				if (eyeData.Eye.get(0).Status.contentEquals("FAIL:BUSY")) {
					trained = false;
					busy = true;
				} else if (eyeData.Eye.get(0).Status.contentEquals("COMPLETE")){
					eyeDataValid[ln].set(true);
					eyes[ln] = eyeData.Eye.get(0).toEyeData();
					eyes[ln].setName(this.indexToLinkName(ln));	//Force name to link name for display
					eyes[ln].setTargetRate(eyeData.Eye.get(0).Params.TargetRate);
					logToDefault(Level.INFO,eyes[ln].toString());
					eyeHeight[ln] = eyeData.Eye.get(0).Height;
					logToDefault(Level.INFO, String.format("Lane %d eye height %6.1f", ln,eyeHeight[ln]));
					
				} else {
					logToDefault(Level.INFO, "Error -- unknown eye status" + eyeData.Eye.get(0).Status);
				}
			}
		}
		if (trained) {
			logToDefault(Level.INFO,"Dbg: changing to run state");
			state = CTState.stateRun;
		}

	}

	/**
	 * Each lane's counter is scaled by 128 before being added as a sample, e.g. 1000 becomes
	 * 128000. The BERT and LINK XML replies are fetched only so their contents merge into the
	 * model.
	 */
	public void pollRun() {
		execXmlCommand("BERT:XML?");
		long samples[] = new long[getTotalLanes()];
		for (int lane=0;lane<getTotalLanes();lane++) {
			samples[lane] = readSampleCounter(lane)*128;
		}
		speedMeasurement.addSample(samples);
		execXmlCommand("LINK:XML?");
	}

	/**
	 * Skipped unless the cursor view is enabled. The array is reallocated when the lane count
	 * differs. Each lane register packs three 5-bit fields: 0x1234 gives right 20, left 17 and top
	 * 4. A short reply leaves that lane's values unchanged.
	 */
	private void pollCursorSettings() {
		
		if (!StateBoard.getStateBoard().getEnableCursorView())
			return;
		if ((cursorSettings == null) || (cursorSettings.length != links*lanes)) {
			cursorSettings = new int[links*lanes][3];
		}	
		for (int i=0;i<links*lanes;i++) {	//Do one register per lane 
			String rvstr = execStringCommand(String.format("REG:READ 0x%04x", 0x1410+i));
			if (rvstr.length()>=6) {
				int rvint = Integer.parseInt(rvstr.substring(2),16);
				cursorSettings[i][0] = (rvint>>5)&0x01F;	//eye left
				cursorSettings[i][1] = (rvint)&0x01F;		//eye right
				cursorSettings[i][2] = (rvint>>10)&0x01F;	//eye top
			}
		}
	}
	
	/**
	 * At startup with all cables present, a PASS run state reloads everything as a completed test;
	 * any other state only reads the EEPROMs and goes idle.
	 */
	@Override
	public void run() {
		pollCablePresent();
		updateDeviceStatus();
		if (this.getAllCablePresent()) {
			this.getDeviceSpeed();
			if (this.getRunTestState() == RunTestState.PASS) {
				logToDefault(Level.INFO,"Detected previously run test, loading state");
				this.pollOnComplete();
				state = CTState.stateRun;
				setFlag(EventFlags.Complete,true);
				msgQ.add(new ModelMessage(ModelMessageType.TEST_COMPLETE));
			} else {
				getEepromData();
				state = CTState.stateIdle;
			}
		} else {
			logToDefault(Level.INFO,"No cable detected on startup");
		}
		while(this.enablePollingThread) {
			//The UI setting of autoTestEnable is treated as the master and
			//pushed to the device whenever it changes.
			synchronized(this) {
				// The UI value is read only when the listener has marked a change, so the device
				// is not sent the setting on every cycle.
				if (autoTestChanged) {
					if (this.autoTestEnable.get()) {
						this.execStringCommand("AUTO:ENABLE:ON");
					} else {
						this.execStringCommand("AUTO:ENABLE:OFF");						
					}
					autoTestChanged = false;
				}
			}
			// An interrupt shows a dialog, but the loop keeps running until the enable flag is
			// cleared.
			try {
				this.statePollingLoop();
				this.stateUpdated();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Dialogs.exceptionDialog(e, "Process Interrupted");
			}
		}
	}

	@Override
	public void shutdown() {
		this.enablePollingThread = false;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		synchronized(this) {
			autoTestChanged = true;
		}
	}

	@Override
	public void updateBertStats() {
		pollRun();
	}

	@Override
	public void pollAlways() {
		checkFlags();
		getTestProgress();
		pollRun();
	}

	@Override
	public void pollOnComplete() {
		pollCablePresent();
		getDeviceSpeed();
		pollMappingComplete();
		getEepromData();
		pollEyeMeasure();
		pollCursorSettings();	
	}

	@Override
	public HashMap<AutoOptions, Boolean> getAutoOptions() {
		autoOptions.clear();
		for (AutoOptions k :AutoOptions.values()) {
			autoOptions.put(k, execBoolCommand(k.getCommand()+'?', "ON"));
		}
		return autoOptions;
	}

	@Override
	public void setAutoOptions(HashMap<AutoOptions, Boolean> opt) {
		if (opt ==  null)
			return;
		for (AutoOptions k :AutoOptions.values()) {
			String ov;
			if (opt.get(k)) {
				ov = " ON";
			} else {
				ov = " OFF";
			}
			execStringCommand(k.getCommand() + ov);
		}
		autoOptions = opt;
	}

}
