/*
 * Drives the JavaFX main window of a cable tester. FXML injects the widgets, and initialize builds
 * the helper controllers and choice lists. The device dialog or the virtual-device menu then
 * creates a CableTesterModel, which connectDevice checks and hands to every entry in listeners.
 * The model then notifies this object through changed, which queues updateDeviceStatus and run on
 * the JavaFX thread. run copies link state, cable identity, speed and BER selections and
 * checkpoint results into the window, and handles one queued model message. ct_model is null while
 * no device is connected, and disconnectDevice clears every listener, shuts the model down and
 * disables the tabs.
 */
package bravaRa;

import TelroLor.CommonConnectionScreenData;
import TelroLor.CommonConnectionScreen;

import ElsanoLogging.ElsanoLoggerInterface;

import SaveState.StateBoard;

import dalmeMex.CommsInterfaceBase;

import fendeVo.LinkStatusEnum;
import fendeVo.SubTest;
import fendeVo.SubTestResult;
import fendeVo.SubTestStatus;

import ctModel.CableTesterModel;
import ctModel.EventFlags;
import ctModel.LinkSpeed;
import ctModel.ModelMessage;
import ctModel.PdfReport;
import ctModel.Report;
import ctModel.ReportType;
import ctModel.ResultLog;
import ctModel.TextReport;

import fenreTix.PhysicalModel;

import telleLia.CTModel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Besides listening for model updates, the controller is passed to Platform.runLater as the
 * Runnable whose run body refreshes the window, so that body always executes on the JavaFX thread.
 */
public class CableTesterController extends ModelListener implements ElsanoLoggerInterface {

	private static final Logger logger = Logger.getLogger(BravaRa.class.getName());
	
	// This is the root scene of the main window
	@FXML private VBox cableTesterRootWindow;
	@FXML private AnchorPane tabAnchorPane;
	@FXML private Canvas laneStatusCanvas;
	@FXML private VBox MainTabVBox;
	@FXML private ChoiceBox<String> bitRateSelect;
	@FXML private ChoiceBox<String> testBerSelect;
	@FXML private ChoiceBox<String> eyeBerSelect;
	@FXML private GridPane testingCheckpointTableId;
	@FXML private CheckMenuItem menuForceDevicePresent;
	@FXML protected TextArea eepromTextArea;
	@FXML private Canvas LaneMappingCanvas;
	@FXML private ProgressBar progressBar;
	@FXML private CheckBox checkAutoTestEnable;
	@FXML private Text textCableVendor;
	@FXML private Text textSerialNumber;
	@FXML private Text textModelNumber;
	@FXML private GridPane eyeDiagramTableId;
	@FXML private Pane eyeDiagramPane1;
	@FXML private Pane eyeDiagramPane2;
	@FXML private Pane eyeDiagramPane3;
	@FXML private Pane eyeDiagramPane4;
	@FXML private Pane eyeDiagramPane5;
	@FXML private Pane eyeDiagramPane6;
	@FXML private Pane eyeDiagramPane7;
	@FXML private Pane eyeDiagramPane8;
	@FXML private MenuItem menuVirtualDevice;
	@FXML private Menu menuDevice;
	@FXML private GridPane statsGrid;
	@FXML private Tab LogTab;
	@FXML private ImageView statusIconImage;
	@FXML private TextField commandTextField;
	@FXML private TextArea commandTextArea;
	 	
	/**
	 * Checkpoint row icons: tickMark marks a completed, passed sub-test, crossMark a completed one
	 * with any other result, and circleDots one not yet complete.
	 */
	Image tickMark, crossMark, circleDots;
	Image warningMark;
	/**
	 * Parallel arrays with one entry per sub-test, sized and filled by createCheckpointTable and
	 * indexed the same way as the model's test list.
	 */
	ImageView[] phaseTickMarks;
	Text[] phaseResultText;
	
	////////////////////////
	// Connected device data
	CommonConnectionScreenData ccsData;
		
	////////////////////////
	// Cable Tester model
	CableTesterModel ct_model;
	/**
	 * Supplies the minimum firmware and FPGA revisions checked on connect and the version number
	 * shown in the About box.
	 */
	CableTesterConfig ctConfig;
	
	////////////////////////
	// Link Map "controller"
	LinkMapController linkMapController;

	//////////////////////
	// EEPROM "controller"
	EepromController eController;
	LinkDrawer linkDrawer;
		
	//////////////////////
	// Statistics grid
	BerStatsGrid statsGridController;
	ResultLog resultLog;
	/**
	 * Objects that must follow the model on connect and disconnect. Slot 0 is this controller and
	 * initialize fills slots 1 to 4, so all five must be set before connectDevice or
	 * disconnectDevice loops over them.
	 */
	ModelListener listeners[] = new ModelListener[5];

	StatusIcon statusIconSetter;
	
	/**
	 * Constructor required to set the event flags
	 */
	public CableTesterController() {
		// Only ModelUpdate events are requested from the model; listener slot 0 is claimed here so
		// that it is filled before initialize runs.
		super(EventFlags.ModelUpdate);
		listeners[0] = this;
	}
	
	@FXML
	protected void initialize() {
		logger.entering(this.getClass().getName(), "initialize");
		
		// Loaded first because connectDevice and handleHelpAbout read limits and the version from
		// it.
		this.ctConfig = CableTesterConfig.get();
		
		StateBoard stateBoard = StateBoard.getStateBoard();

		logToDefault(Level.INFO, "Controller initialized");
		
		// Get the tick mark and cross mark resources 
		URL crosstick = this.getClass().getResource("/icons/cross-mark.png");
		URL tickmark = this.getClass().getResource("/icons/ticks.png");
		URL circledots = this.getClass().getResource("/icons/circle-dots.png");
		URL warning = this.getClass().getResource("/icons/warning.png");
		
		// Empty arrays until a device connects, so no checkpoint rows exist before a model
		// provides its test list.
		phaseTickMarks = new ImageView[0];
		phaseResultText = new Text[0];
		
		// Replaces any injected item with a fresh menu entry; it is added to the Device menu
		// further down only when the virtual tester is enabled.
		menuVirtualDevice = new MenuItem("Connect Virtual Test Device");
		statusIconSetter = new StatusIcon();
		
		// If a stream fails to open, the trace is printed and that image stays null, so its rows
		// show no icon.
		try {
			crossMark = new Image(crosstick.openStream());
			tickMark = new Image(tickmark.openStream());
			circleDots = new Image(circledots.openStream());
			warningMark = new Image(warning.openStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Tabs stay disabled until connectDevice succeeds.
		setNoDeviceConnected();	
		
		for (LinkSpeed s: LinkSpeed.values()) {
			bitRateSelect.getItems().add(s.displayName());
		}
		// Defaults to the first LinkSpeed; the model only receives a speed through
		// handleBitRateSelect or by connecting.
		bitRateSelect.setValue(bitRateSelect.getItems().get(0));
		
		if (menuForceDevicePresent == null) {
			logToDefault(Level.INFO, "menuForceCablePresent not initialized");
		}

		// LaneMapping Canvas
		LaneMappingCanvas.setWidth(1000);
		LaneMappingCanvas.setHeight(1000);
		// The lane-mapping canvas is fixed at 1000 by 1000 before its controller is built on it.
		linkMapController = new LinkMapController(LaneMappingCanvas);
				
		// EEPROM textbox
		eController = new EepromController(eepromTextArea);
		
		// Lane status
		linkDrawer = new LinkDrawer(laneStatusCanvas, false, CableTesterModel.links, CableTesterModel.lanes);
		listeners[1] = linkMapController;
		listeners[2] = eController;
		linkDrawer.setSpacing(5);
		linkDrawer.setCircleSize(20);
		// Spacing and circle size must be set before drawLinks so that getPortWidth reflects them.
		linkDrawer.setBackground(Color.LIGHTGREY);
		
		drawLinks();
		
		if (!stateBoard.getEnableVirtualTester()) {
			//disable the virtual menu option
			menuVirtualDevice.setDisable(true);
			// Deferred because openDeviceDialog needs the root node's scene window, which exists
			// only after FXML loading returns and the root is placed in a scene.
			Platform.runLater(new Runnable() {
				public void run() {
					//hide the main window
					BravaRa.getHolder().mainStage.hide();
					//  don't go straight to the empty device view, show the dialog to allow a device to be selected
					openDeviceDialog();
				}
			});
		} else {
			menuDevice.getItems().add(menuVirtualDevice);
			menuVirtualDevice.setOnAction(event -> handleVirtualDevice(event));
		}
		
		// Eye BER choices run from 1.0E-6 to 1.0E-9, four entries; the test BER loop below gives
		// ten, from 1.0E-6 to 1.0E-15.
		for (int r=6; r<=9; r++) {
			eyeBerSelect.getItems().add("1.0E-" + r);
		}
		eyeBerSelect.setValue("1.0E-6");
		
		for (int r=6; r<=15; r++) {
			testBerSelect.getItems().add("1.0E-" + r);
		}
		testBerSelect.setValue("1.0E-6");
			
		statsGridController = new BerStatsGrid();
		statsGridController.setParent(MainTabVBox);
		listeners[3] = statsGridController;
		
		resultLog = new ResultLog();
		listeners[4] = resultLog;
		
		// Placeholder value until connectDevice binds the bar to the model's test progress.
		progressBar.setProgress(0.5);
		
		updateProgramOptions();
	}
	
	private void drawLinks() {
		// The whole canvas is cleared first, because each port drawing only paints over its own
		// area.
		laneStatusCanvas.getGraphicsContext2D().clearRect(0, 0, laneStatusCanvas.getWidth(), laneStatusCanvas.getHeight());
		linkDrawer.drawPort(10, 0, 0);
		// The second port starts after the first plus a 10-pixel gap. For example, a port width of
		// 100 places it at x = 120.
		linkDrawer.drawPort(10 + linkDrawer.getPortWidth() + 10, 0, 1);
	}
	
	@FXML
	public void exitApplication(ActionEvent event) {
		// Disconnecting first lets the model shut down before the JavaFX runtime exits.
		shutdown();
		Platform.exit();
	}
	
	public void shutdown() {
		disconnectDevice();
	}
	
	@FXML
	public void actionAutoTestEnable(ActionEvent e) {
		// The model's option map is read, changed for optAutoEnable only, and written back so the
		// other options keep their values.
		HashMap<AutoOptions, Boolean> opt = ct_model.getAutoOptions();
		opt.put(AutoOptions.optAutoEnable, checkAutoTestEnable.isSelected());
		ct_model.setAutoOptions(opt);
	}
	
	public void handleStartTest(ActionEvent event) {
		ct_model.startTest();
	}
	
	@FXML
	public void handleExecCommand(ActionEvent event) {
		String command = commandTextField.getText();
		String result = ct_model.executeCommand(command);
		commandTextArea.setText(result);
	}
	
	public void handleSetCableDetails(ActionEvent event) {
		// Opens the cable-details editor on the current model.
		new SetCableDetails(ct_model);
	}
 	
	public void handleForceDevicePresent(ActionEvent event) {
		// With no model the menu check is always cleared. Otherwise it is flipped from the model's
		// current flag rather than the menu's own state, so the two cannot drift apart.
		if (ct_model == null) {
			menuForceDevicePresent.setSelected(false);
		} else {
			boolean newvalue = !ct_model.isForceCablePresent();
			menuForceDevicePresent.setSelected(newvalue);
			ct_model.setForceCablePresent(newvalue);
		}
	}
	
	
	public void handleDisconnectDevice(ActionEvent event) {
		logger.entering("CableTesterController", "handleDisconnectDevice");
		disconnectDevice();
	}
	
	private void createCheckpointTable() {
		// Called once per connection; the rows built here are reused by updateCheckpointTable on
		// every refresh.
		List<SubTest> testList = ct_model.getTestList();

		phaseTickMarks = new ImageView[testList.size()];
		phaseResultText = new Text[testList.size()];
		
		// Rows from a previous model are dropped before new ones are added at indices from 0.
		testingCheckpointTableId.getChildren().clear();
		for (int i = 0; i < testList.size(); i++)
		{
			phaseTickMarks[i] = new ImageView();
			phaseTickMarks[i].setImage(circleDots);
			phaseTickMarks[i].setFitWidth(20);
			phaseTickMarks[i].setPreserveRatio(true);

			phaseResultText[i] = new Text("");
			
			//Add the row to the table using a new Text field, tick box and result text
			testingCheckpointTableId.addRow(i, phaseTickMarks[i], new Text(testList.get(i).TestName),phaseResultText[i]);
		}
	}

	
	/**
	 * Indexes the arrays by test list position, so the model's list must not have grown since
	 * createCheckpointTable sized them.
	 */
	private void updateCheckpointTable() {
		List<SubTest> testList = ct_model.getTestList();

		for (int i = 0; i < testList.size(); i++) {
			//Set the correct image (green tick or cross)
			if(testList.get(i).TestStatus == SubTestStatus.COMPLETE) {
				if (testList.get(i).TestResult == SubTestResult.PASSED) {
					phaseTickMarks[i].setImage(tickMark);
				} else {
					phaseTickMarks[i].setImage(crossMark);
				}
			} else 
				phaseTickMarks[i].setImage(circleDots);

		//  Add the relevant text to the result field
			String result;
			// A sub-test with no result yet shows an empty field.
			if(testList.get(i).TestResult == null) 
				result = "";
			else 
				result =testList.get(i).TestResult.toString();
			
			phaseResultText[i].setText(result);
		}
	}

	
	public void disconnectDevice () {
		logger.entering("CableTesterController", "disconnectDevice");
		
		// Every listener is cleared before the model is shut down, so no view keeps reading a
		// model that is stopping.
		for (ModelListener m : listeners) {
			m.clearModel();
		}

		
		if (ct_model != null) {
			ct_model.shutdown();
			// The field goes null here, so handlers that guard on ct_model ignore input after a
			// disconnect.
			ct_model = null;
		}
		
		setNoDeviceConnected();
	}

	public void setNoDeviceConnected() {
		tabAnchorPane.setDisable(true);
	}
	
	private void modelInit() {
		// Copies the passing eye height from the saved settings into the new model.
		ct_model.setPassingEyeHeight(StateBoard.getStateBoard().getPassingEyeHeight());	
	}
	
	private void connectDevice (CableTesterModel ct_model) {
		
		// Only physical units are version-checked; a virtual model skips straight to listener
		// setup.
		if (ct_model instanceof PhysicalModel) {
			
			//check here that the device is a compatible FW version  
			if (!ctConfig.getMinimumFirmwareRev().containsKey(ct_model.getIdentity().processorPN)) {
				Dialogs.alert(AlertType.ERROR, "Incompatible Firmware Part Number", 
						String.format("Cable Test Studio has detected that the attached unit \nhas firmware part number %s.  \nCTS does not support this firmware part number.", ct_model.getIdentity().processorPN)
						);
				this.disconnectDevice();
				return;
			} else if (ct_model.getIdentity().processorRev < ctConfig.getMinimumFirmwareRev().get(ct_model.getIdentity().processorPN)) {
				Dialogs.alert(AlertType.ERROR, "Incompatible Firmware Revision", 
						String.format("Cable Test Studio has detected that the attached unit \nhas firmware revision %5.3f.  \nCTS requires a minimum firmware revision of %5.3f", ct_model.getIdentity().processorRev, ctConfig.getMinimumFirmwareRev().get(ct_model.getIdentity().processorPN))
						);
				this.disconnectDevice();
				return;
			} else if (ct_model.getIdentity().fpgaRev < ctConfig.getMinimumFpgaRev()) {
				Dialogs.alert(AlertType.ERROR, "Incompatible FPGA Revision", 
						String.format("Cable Test Studio has detected that the attached unit \nhas FPGA revision %5.3f.  \nCTS requires a minimum FPGA revision of %5.3f", ct_model.getIdentity().fpgaRev, ctConfig.getMinimumFpgaRev())
						);
				// Each failed check disconnects, which nulls ct_model, and returns before any
				// listener has been given the model.
				this.disconnectDevice();
				return;
			}
			
		}
		
		// All listeners get the model before the table and status are built from it.
		for (ModelListener m : listeners) {
			m.setModel(ct_model);
		}
		
		createCheckpointTable();
	 	updateDeviceStatus();
		
 		// activate the visible tabs
		tabAnchorPane.setDisable(false);
	 	
		// The auto test checkbox and the Force Device Present check are loaded from the model, so
		// they match the connected device.
		checkAutoTestEnable.setSelected(ct_model.getAutoOptions().get(AutoOptions.optAutoEnable));
		menuForceDevicePresent.setSelected(ct_model.isForceCablePresent());

		// From here on the bar follows the model's progress property and cannot be set directly.
		progressBar.progressProperty().bind(ct_model.testProgress);
		
		// Eye diagrams and port names are built in a later JavaFX pass. The flat link index is p *
		// lanesPerPort + l; for example, with 4 lanes per port, port 1 lane 2 gives index 6.
		Platform.runLater(new Runnable() {
			public void run() {
				generateEyeDiagram();
				for (int p=0; p<ct_model.getPorts(); p++) {
					for (int l=0; l<ct_model.getLanesPerPort(); l++) {
						linkDrawer.setPortName(p, l, ct_model.indexToLinkName(p * ct_model.getLanesPerPort() + l));
					}
				} 
				eyeBerSelect.setValue(ct_model.getEyeBerRate());
			}
		});
		
		modelInit();
		
		// Kick off the update
		Platform.runLater(this);
		
	}
	
	public void setConnectedDevice(CommsInterfaceBase iface) {
		// Any earlier model is shut down before the new physical model replaces it.
		disconnectDevice();
		ct_model = PhysicalModel.create(iface);
		connectDevice(ct_model);
	}
	
	public void handleVirtualDevice (ActionEvent event) {
		disconnectDevice();
		ct_model = CTModel.create();
		connectDevice(ct_model);
		
	}
	
	public void updateDeviceStatus() {
		String cd = ct_model.connectedDevice.get();
		// An empty device name leaves the base title. Otherwise the name is appended in
		// parentheses, for example "(COM3)".
		if (cd.contentEquals("")) {
			BravaRa.getHolder().mainStage.setTitle("Acme Cable Tester");
		} else {
			BravaRa.getHolder().mainStage.setTitle("Acme Cable Tester (" + cd + ")");
		}
		// The status icon reflects the model's run-test state.
		statusIconSetter.setStatus(statusIconImage, ct_model.getRunTestState());
	}
	
	public void updateLinkStatus() {
		// Each link is coloured green when trained, orange when training and red in any other
		// state, then both ports are redrawn.
		for (int i=0; i<CableTesterModel.links*CableTesterModel.lanes; i++) {
			if(ct_model.getLinkStatus(i) == LinkStatusEnum.TRAINED) {
				// Eight links are split into 2 ports of 4 lanes, matching the LinkDrawer built
				// with links and lanes. For example, i = 5 gives port 1, lane 1.
				linkDrawer.setColor(i/CableTesterModel.lanes, i%CableTesterModel.lanes, Color.GREEN);
			} else if (ct_model.getLinkStatus(i) == LinkStatusEnum.TRAINING){
					linkDrawer.setColor(i/CableTesterModel.lanes, i%CableTesterModel.lanes, Color.ORANGE);}
			else {linkDrawer.setColor(i/CableTesterModel.lanes, i%CableTesterModel.lanes, Color.RED);}
		}
		drawLinks();
	}
	
	public void handleFileOpenDevice(ActionEvent event) {
		openDeviceDialog();
	}
	
	@FXML 
	public void handleOptions(ActionEvent event) {
		
		HashMap<AutoOptions, Boolean> options = ct_model.getAutoOptions();
		
		options = Dialogs.setOptions(options);
		// A null result leaves the model and checkbox unchanged; otherwise the checkbox is
		// resynced from the new options.
		if (options != null) {
			ct_model.setAutoOptions(options);
			checkAutoTestEnable.setSelected(options.get(AutoOptions.optAutoEnable));
		}
	}
	
	@FXML 
	public void handleLinkTrainDelay(ActionEvent event) {
		String starting = String.format("%d", ct_model.getLinkTrainDelay());
		String result = Dialogs.textInput("Link Training Delay", "Set Link Training Delay (clock cycles)", starting);
		// The model is written only when the entered text differs from the current delay, so "100"
		// kept as "100" makes no change.
		if (!result.contentEquals(starting)) {
			ct_model.setLinkTrainDelay(Long.parseLong(result));
		}
	}
	
	private void openDeviceDialog() {
		logToDefault(Level.INFO, "handleFileOpenDevice");
		
		// A fresh data object per dialog; selectedInterface stays null unless a device is chosen.
		ccsData = new CommonConnectionScreenData();
		ccsData.clear();
		
		logToDefault(Level.INFO, cableTesterRootWindow.toString());

		//get the parent window
		Stage parentWindow = (Stage) cableTesterRootWindow.getScene().getWindow();
		
		CommonConnectionScreen ccs = new CommonConnectionScreen(parentWindow, ccsData, "Select Acme Device");
		// Blocks until the connection dialog is closed.
		ccs.showModal();
		if (ccsData.selectedInterface != null) {
			// A device was connected
			setConnectedDevice(ccsData.selectedInterface);
			BravaRa.getHolder().mainStage.show();
		} else {
			// No device selected, shut the application down
			BravaRa.shutdown();
		}		
	}
	
	@Override
	public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Update the device status when there's a new model state; the model fires this from its
		// polling thread, and the window may only be changed on the JavaFX thread
		Platform.runLater(() -> updateDeviceStatus());
		//And kick off the UI update
		Platform.runLater(this);
	}
	
	@FXML
	public void handleBitRateSelect(ActionEvent e) {
		// The display name is turned back into a LinkSpeed. Without a model the choice stays only
		// in the box.
		LinkSpeed spd = LinkSpeed.fromDisplayName(bitRateSelect.getValue());
		
		System.out.println("dbg: " + bitRateSelect.getValue() + " " + spd);
				
		if (ct_model != null) {
			ct_model.setSelectedSpeed(spd);
		}
	}
	
	@FXML
	public void handleTestBerSelect(ActionEvent e) {
		if (ct_model != null) {
			ct_model.setTestBerRate(testBerSelect.getValue());
		}
	}
	
	@FXML
	public void handleEyeBerSelect(ActionEvent e) {
		if (ct_model != null) {
			ct_model.setEyeBerRate(eyeBerSelect.getValue());
		}
	}
	
	private void updateIfChanged(ChoiceBox<String> cb, String val) {
		// Only differing values are written, so an unchanged refresh does not set the box and fire
		// its action handler back into the model.
		if (!cb.getValue().contentEquals(val)) {
			cb.setValue(val);
		}
	}
	
	private void checkMessageQueue () {
		// The emptiness check means take does not wait, and at most one message is handled per
		// run.
		if (!ct_model.msgQ.isEmpty()) {
			try {
				ModelMessage msg = ct_model.msgQ.take();
				switch (msg.messageType) {
				case TEST_COMPLETE:
					// The warning appears only when a test completes while EEPROM speed decoding
					// is enabled and the decode did not succeed.
					if (ct_model.getAutoOption(AutoOptions.optAutoEedecode) 
					&& !ct_model.speedDecodeOk()) {
						Dialogs.alert(AlertType.WARNING,
								"EEPROM decode warning", 
								"EEPROM speed decoding is enabled but the Cable Tester was unable to properly decode the EEPROM.  To remove this warning disable 'Set test speed from decoded EEPROM value' from the Device->Device Options menu.");
					}
					break;
				default:
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		updateLinkStatus();
		
		// Cable identity fields are refreshed from the model on every pass.
		textCableVendor.setText(ct_model.getCableVendor());
		textModelNumber.setText(ct_model.getCableModel());
		textSerialNumber.setText(ct_model.getCableSerial());
		
		updateIfChanged(bitRateSelect,ct_model.getSpeedAsString());
		updateIfChanged(eyeBerSelect, ct_model.getEyeBerRate());
		updateIfChanged(testBerSelect, ct_model.getTestBerRate());
		
		// The speed box is locked while the speed comes from the decoded EEPROM.
		bitRateSelect.disableProperty().set(ct_model.getAutoOptions().get(AutoOptions.optAutoEedecode));
		
		// Checkpoint table must be drawn in a JavaFX thread
		updateCheckpointTable();
		
		checkMessageQueue();
	}
	
	@FXML
	public void handleHelpAbout(ActionEvent e) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("About Cable Tester");
		alert.setHeaderText("About Cable Tester");
		
		StringBuilder sb= new StringBuilder();
		
		// The version line always appears; the identity lines follow only with a model, then a
		// blank line and the fixed footer.
		sb.append(String.format("Cable Tester %s%n%n", ctConfig.getVersionNumber()));
		// The identity of the connected unit is shown only while a model is present.
		if (ct_model != null) {
			sb.append("Unit serial number: ");
			sb.append(ct_model.getIdentity().serialNo);
	 		sb.append(System.lineSeparator());
			sb.append("Firmware revision: ");
			sb.append(ct_model.getIdentity().processorRev);
	 		sb.append(System.lineSeparator());
			sb.append("FPGA revision: ");
			sb.append(ct_model.getIdentity().fpgaRev);
	 		sb.append(System.lineSeparator());
		}
 		sb.append(System.lineSeparator());
		sb.append("(c) 2020-2021 Acme Instruments Inc");
 		sb.append(System.lineSeparator());
		sb.append("All Rights Reserved.");
		alert.setContentText(sb.toString());
		
		StageHolder.setDialogIcon(alert);
		alert.showAndWait();
	}
	
	@FXML
	public void handleFileGenerateReport(ActionEvent e) {
		// A null file means no path was chosen, and nothing is written.
		File file = Dialogs.fileSave(cableTesterRootWindow.getScene(), "Save Text Report", "Text", "*.txt");
		if (file != null) {
			logToDefault(Level.INFO, "Saving text report to " + file.getName());
			try {
				// createReport with TEXT is cast to TextReport. An IOException while writing is
				// shown in an exception dialog.
				TextReport tr = (TextReport) Report.createReport(ReportType.TEXT, ct_model);
				tr.generateReport(file);
			} catch (IOException e1) {
				Dialogs.exceptionDialog(e1, "Unable to generate report");
			}
		}
	}
	
	@FXML
	public void handleFileGeneratePdfReport(ActionEvent e) {
		logger.entering("CableTesterController", "handleFileGeneratePdfReport");
		
		File file = Dialogs.fileSave(cableTesterRootWindow.getScene(), "Save PDF Report", "PDF", "*.pdf");
		if (file != null) {
			logToDefault(Level.INFO, "Saving PDF report to " + file.getAbsolutePath());
			try {
				// Same path as the text report, but PDF output, with the failing path also logged
				// as a warning.
				PdfReport tr = (PdfReport) Report.createReport(ReportType.PDF, ct_model);
				tr.generateReport(file);
			} catch (IOException e1) {
				logToDefault(Level.WARNING,  "Unable to generate report file " + file.getAbsolutePath());
				Dialogs.exceptionDialog(e1, "Unable to generate report");
			}
		}
	}
	
	public void generateEyeDiagram() {
		
		// Always builds eight lanes, one per eye diagram pane.
		int numberOfLanes = 8;
		
		//build the array of Pane elements
		Pane[] eyeDiagramPanes = new Pane[] {eyeDiagramPane1, eyeDiagramPane2, eyeDiagramPane3, eyeDiagramPane4, eyeDiagramPane5, eyeDiagramPane6, eyeDiagramPane7, eyeDiagramPane8};  
		
		//data structures for each lane
		ResizableCanvas[] eyeDiagramCanvases = new ResizableCanvas[numberOfLanes];

		for (int laneNumber = 0; laneNumber < numberOfLanes; laneNumber++) 
		{
			//make the canvas for the eye diagram
			eyeDiagramCanvases[laneNumber] = new ResizableCanvas(eyeDiagramPanes[laneNumber]);
			// Each lane gets its own controller bound to the current model and hosted in a
			// resizable canvas on that pane.
			EyeDiagramController edc = new EyeDiagramController(eyeDiagramCanvases[laneNumber], laneNumber);
			edc.setModel(ct_model);
			eyeDiagramCanvases[laneNumber].setChild(edc);
			//get the correct pane and attach the canvas to it, in place of the previous model's
			eyeDiagramPanes[laneNumber].getChildren().setAll(eyeDiagramCanvases[laneNumber]);
		}  
	}
	
	public void updateProgramOptions() {
		StateBoard sb = StateBoard.getStateBoard();
		// The report type is applied only when model is set. It is called from initialize and
		// again after the program options dialog.
		if (model != null) {
			model.setReportType(sb.getAutoSaveReport());
		}
	}
	
	@FXML 
	public void handleSetProgramOptions(ActionEvent e) {
		new ProgramOptions();
		// Reapplies the saved settings after ProgramOptions has been created.
		updateProgramOptions();
	}
}
