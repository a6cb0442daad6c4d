package TelroLor;

import Elsano.QChangeListener;

import ElsanoLogging.ElsanoLoggerInterface;

import SaveState.StateBoard;

import Scan.DeviceScan;

import bravaRa.CableTesterConfig;
import bravaRa.BravaRa;
import bravaRa.Dialogs;
import bravaRa.StageHolder;

import dalmeMex.CommsInterfaceBase;

import device.DeviceChangeEventData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.AnimationTimer;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Device picker screen: lists supported devices one row per serial number, lets the user choose a
 * connection type per row, and stores the chosen interface in the shared screen data.
 */
public class TelroLorController implements QChangeListener<DeviceChangeEventData>, ElsanoLoggerInterface {
	// Setup a logger for this class
	private final static Logger logger = Logger.getLogger(BravaRa.class.getName());

	/**
	 * Backing list of the table; cleared and rebuilt on every device change, so rows never survive
	 * a rescan.
	 */
	ObservableList<CommonConnectionTVEntry> tvEntryListObv = FXCollections.observableList(new LinkedList<CommonConnectionTVEntry>());
	/**
	 * Replaced on every selection change, so the combo box offers only the connections the
	 * selected device has.
	 */
	ObservableList<ConnectionOptions> conOptsList = null;
	
	@FXML
	private Button btnRefresh;

	@FXML
	private ImageView imgRefresh;

	@FXML
	private Text textStatusBar;

	@FXML
	private TableView<CommonConnectionTVEntry> tvDeviceView;

	@FXML
	private TableColumn<CommonConnectionTVEntry, String> tcSerial;

	@FXML
	private TableColumn<CommonConnectionTVEntry, String> tcDescription;

	@FXML
	private TableColumn<CommonConnectionTVEntry, ConnectionOptions> tcConnection;
	
	

	List<CommsInterfaceBase> ifList;

	Stage stage;

	private AnimationTimer displayUpdateTimer;
	private StringProperty statusBarScanningText = new SimpleStringProperty("");
	private boolean timerIsRunning = false;
	private long startTime = 0;
	private CommonConnectionScreenData ccsData;

	
	
	/**
	 * Check if the candidate string contains one of the model numbers we support
	 * 
	 * @param candidate
	 */
	private boolean modelNumberMatch(String candidate) {
		// Substring match: a serial that contains any supported model number counts, so it also
		// matches in the middle of a longer string.
		boolean rv = false;
		for (String m : StateBoard.getStateBoard().getSupportedDevices()) {
			if (candidate.contains(m))
				rv = true;
		}
		return rv;
	}

	/**
	 * Synchronized because it runs from FXML initialisation and again from device change
	 * callbacks, and both rebuild the same list.
	 */
	private synchronized void initInterfaceList() {
		// Merges several interfaces that report the same serial into one row, each adding a
		// connection option.
		HashMap<String,CommonConnectionTVEntry> serialMap = new HashMap<String, CommonConnectionTVEntry>();
		// Get a list of all Elsano connections
		ifList = DeviceScan.getInstance().getDeviceScanList();
		
		//Clear existing TV list
		tvEntryListObv.clear();
		
		// Exit if none found
		if (ifList.size() == 0) {
			// The table has already been cleared, so an empty scan leaves the placeholder showing.
			logToDefault(Level.WARNING, "No devices found");
			return;
		}

		// Loop through all the connections and populate the List
		for (CommsInterfaceBase iface : ifList) {
			// Work out if the module is of a known type
			// by comparing its model number
			if (modelNumberMatch(iface.getCommsSerialNo()) == true) {
				//Known type
				if (serialMap.containsKey(iface.getCommsSerialNo())) {
					//Serial already in map
					//Add connection to list...
					serialMap.get(iface.getCommsSerialNo()).addConOption(iface);
					// The connection is shown on the row, but the interface stays reachable only
					// through the entry built for the first interface with this serial.
					System.out.println("Adding connection option " + iface.getInterfaceAsString() + " to device " + iface.getCommsSerialNo() + ", list is " + serialMap.get(iface.getCommsSerialNo()).getConOptsList());
				} else {
					//Not in map, add it
					CommonConnectionTVEntry newEntry = new CommonConnectionTVEntry(iface);
					//Push into serial map...
					serialMap.put(iface.getCommsSerialNo(), newEntry);
					//...and observable list
					tvEntryListObv.add(newEntry);
				}
			} else {
				// Not found in list, assume the module is not for us
				logToDefault(Level.INFO, "Not adding device " + iface.getCommsSerialNo() + ".");
				// Unsupported devices are logged and dropped without a row.
				continue;
			}

		}

	}

	/**
	 * Order matters: columns and listeners must exist before initInterfaceList fills the table.
	 */
	@FXML
	protected void initialize() {
		// Initialise the TableView with the correct format
		initTableView();

		// Initialise the dialog buttons
		initButtons();

		// Initialise the listeners
		initBoundsListeners();

		// Add a listener to the deviceCollection so we can update our list when new devices are detected
		BravaRa.getDeviceCollection().addListener(this);

		// Listen to status bar text changes so we can
		// - Set the status bar to the changed text
		// - Start a timer if change is of type 'Scanning for Devices...'
		statusBarScanningText.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				textStatusBar.setText(newValue);
				// Any status text starting with "Scanning for Devices" restarts the 8 second
				// window, even if a scan is already being timed.
				if (newValue.startsWith("Scanning for Devices")) {
					// Wall clock milliseconds are compared here, not the nanosecond value passed
					// to handle.
					startTime = System.currentTimeMillis();
					timerIsRunning = true;
					// displayUpdateTimer is assigned only further down, so this listener must not
					// fire before that assignment.
					displayUpdateTimer.start();
				}
			}
		});

		// Keep a track of the timer so we can
		// - Set the status bar text to 'Finished Scanning' after 8 seconds
		displayUpdateTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// After 8000 ms the text changes once; the timer keeps running but does nothing
				// while timerIsRunning is false.
				if (timerIsRunning && System.currentTimeMillis() - startTime > 8000) {
					// Setting the property fires the status bar listener, which updates the
					// visible text.
					statusBarScanningText.set("Finished Scanning");
					timerIsRunning = false;
				}
			}
		};

		// Get the list of connections and store them in the TableView
		initInterfaceList();

	}

	private void initButtons() {
		// Initialise the Refresh button
		imgRefresh.setImage(new Image(getClass().getResource("/icons/refresh.png").toExternalForm()));
		
		// Base colour; the mouse handlers below switch between this and the lighter hover colour.
		btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");

		btnRefresh.setTooltip(new Tooltip("Refresh the List of Attached Modules"));
		
		//Colors...
		btnRefresh.setOnMouseEntered(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				btnRefresh.setStyle("-fx-background-color: rgb( 52, 179, 225 )");
			}
		});
		
		btnRefresh.setOnMouseExited(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
			}
		});
	}

	private void initBoundsListeners() {
		// Listen for TableView width changes and rescale the description column width
		// to fill the created space
		tvDeviceView.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Description fills the remaining width. For example a 658 px table with 150 px
				// serial and 120 px connection columns gives 658 - 150 - 120 - 2 = 386 px.
				double descWidth = newValue.doubleValue() - tcSerial.getWidth() - tcConnection.getWidth() - 2;
				tcDescription.setPrefWidth(descWidth);
			}
		});

		// Listen for height changes (no action taken)
		tvDeviceView.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			}
		});

	}

	@FXML
	void handleButtonOk(ActionEvent e) {
		actionSelectDevice();
		
	}

	@FXML
	public void handleHelpAbout(ActionEvent e) {

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("About Cable Test Studio");
		alert.setHeaderText("About Cable Test Studio");
		
		StringBuilder sb = new StringBuilder();
		// %n%n already adds two line breaks, and the two separators after it make a bigger gap.
		sb.append(String.format("Cable Tester Studio %s%n%n", CableTesterConfig.get().getVersionNumber()));
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("(c) 2020-2021 Northwind Instruments");
		sb.append(System.lineSeparator());
		sb.append("All Rights Reserved.");
		
		alert.setContentText(sb.toString());

		StageHolder.setDialogIcon(alert);
		alert.showAndWait();
	}

	/**
	 * Shared by the OK button and row double click. The stage closes only when an interface was
	 * found.
	 */
	private void actionSelectDevice() {
        //Get selected item directly from table
		CommonConnectionTVEntry item = tvDeviceView.getSelectionModel().getSelectedItem();
		
		// With nothing selected, selectedInterface keeps whatever value it had before, so an
		// earlier choice can still close the stage.
		if(item == null){
			logToDefault(Level.WARNING, "null data received for selectedRow");
		} else {
			// Passing null to getDeviceSpecifier uses the row's current connection.
			logToDefault(Level.INFO, String.format("Conn=%s Serial=%s DevSpecifier=%s", item.getConnection(), item.getSerialNo(), item.getDeviceSpecifier(null)));

			// Store the interface matching the selected connection
			this.ccsData.selectedInterface = item.getIface(item.getConnection().toUpperCase());
		}
		
		 //Check we could open the interface, get the module access result.
		if(this.ccsData.selectedInterface == null) {
			// The message uses an empty device name when no row was selected.
			Dialogs.alert(Alert.AlertType.WARNING, "Unable to open interface", String.format("Could not open connection to device %s", item == null ? "" : item.getDeviceSpecifier(null)));
		} else {
			stage.close();
		}
	}	
	
	@FXML
	void handleButtonCancel(ActionEvent e) {
		// Tells the caller that the user left without choosing, as the window close handler does.
		this.ccsData.exitRequested = true;
		Stage ourStage = (Stage)this.tvDeviceView.getScene().getWindow();
		ourStage.close();
	}

	@FXML
	void handleButtonRefresh(ActionEvent e) {
		DeviceScan.getInstance().forceScan();
	}
	
	
	private void rowClickedEvent(MouseEvent event, TableRow<CommonConnectionTVEntry> row) {
		// Double clicks on empty filler rows are ignored.
		if (event.getClickCount() == 2 && (!row.isEmpty())) {
			//OK button clicked...
			actionSelectDevice();
		}
	}
	
	// Need to initialise the TableView to correctly map our items to columns
	private void initTableView() {
		//Initialise the TableView with a placeholder message
		tvDeviceView.setPlaceholder(new Label("Scanning for devices"));
		
		//Set up row selected action
		tvDeviceView.setRowFactory(tv -> {
		    // Each row gets its own click handler so the handler knows which row was clicked.
		    TableRow<CommonConnectionTVEntry> row = new TableRow<>();
		    row.setOnMouseClicked(mouseEvent -> rowClickedEvent(mouseEvent, row));
		    return row;
		});
		
	    tcSerial.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {

	        @Override
	        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0) {
	        	// New read-only wrappers, so cells do not follow later changes to the entry's
	        	// properties. getSerialNo adds the "QTL" prefix for display.
	        	SimpleStringProperty obvStr = new SimpleStringProperty(arg0.getValue().getSerialNo());
	        	//Assume we cant edit the serial number column
	        	return obvStr;
	        }
	    });
		
	    tcDescription.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {

	        @Override
	        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0) {
	        	SimpleStringProperty obvStr = new SimpleStringProperty(arg0.getValue().getDescription());
	        	//Assume we cant edit the Description column
	        	return obvStr;
	        }
	    });
	
	    tcConnection.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions>, ObservableValue<ConnectionOptions>>() {

	        @Override
	        public ObservableValue<ConnectionOptions> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param) {
	            CommonConnectionTVEntry entry = param.getValue();
	            String cellStr = entry.getConnection();
                // Turns the stored connection code back into an option for the combo cell.
                ConnectionOptions cellValue = ConnectionOptions.getByCode(cellStr);
	            SimpleObjectProperty<ConnectionOptions> property = new SimpleObjectProperty<>(cellValue);
	            return property;
	            
	        }
	    });

	    
		// Initialise the combo box for connection selection
	    conOptsList = FXCollections.observableArrayList(ConnectionOptions.values());
		// Starting list of every option; it is replaced once a row is selected.
		tcConnection.setCellFactory(ComboBoxTableCell.forTableColumn(conOptsList));
		
	    
        // Updates the combobox cell factory when the selection in the table changes 
        tvDeviceView.getSelectionModel().selectedItemProperty().addListener(
                    (obs, oldSelection, newSelection) -> {
                        if (newSelection != null) {
                            // Copy of the entry's options; the cell factory is rebuilt so new
                            // combo cells use the copy.
                            setConOptionsList(FXCollections.observableArrayList(newSelection.getConOptsList()));
                            tcConnection.setCellFactory(ComboBoxTableCell.forTableColumn(getConOptionsList()));
                        }
                    }
            );		
        
        //Assume we have a once through list that we just intialise as we make it
        //Handle change to connection.
        tcConnection.setOnEditCommit(event -> {
            final TablePosition<CommonConnectionTVEntry, ConnectionOptions> pos = event.getTablePosition();

            final ConnectionOptions newValue = event.getNewValue();

            final int row = pos.getRow();
            // The row index points into the table's item list, which is tvEntryListObv.
            final CommonConnectionTVEntry entry = event.getTableView().getItems().get(row);
        	// Stores the code; actionSelectDevice later uppercases it and looks up the interface
        	// by enum name.
        	entry.setConnection(newValue.getCode());
        });
		
		
		// Put the observable list of connectionData items into our TableView.
		// By having each table column pointing at the same property of an entry in the connection data list,
		// if the property is updated the display will be updated automatically.
		tvDeviceView.setItems(tvEntryListObv);
	}

	private ObservableList<ConnectionOptions> getConOptionsList(){
		return conOptsList;
	}
	
	private void setConOptionsList(ObservableList<ConnectionOptions> conOps) {
		conOptsList = conOps;
	}
	
	/**
	 * Must be called before any OK or Cancel action, because both dereference ccsData.
	 */
	public void initialise(final Stage stage, final CommonConnectionScreenData ccsData) {
		this.stage = stage;
		this.ccsData = ccsData;
	}

	@Override
	public void changedSimple(DeviceChangeEventData t) {
		logToDefault(Level.FINE, "Device list changed, updating list");
		// Each device change rebuilds the whole table, which clears the current selection.
		initInterfaceList();
	}

}
