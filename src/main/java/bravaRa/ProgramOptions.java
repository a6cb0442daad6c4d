/*
 * Shows a modal options dialog that loads the auto-save trigger, report type, report directory and
 * cursor-view flag from the state board, takes the logging level from BravaRa, and writes all five
 * back only when Save Changes is pressed. All the work happens in the constructor, which builds
 * the grid, fills it and then blocks in showAndWait until the window closes. The inner
 * RadioButtonGroup places one button per enum constant in the shared grid and reports the
 * selection as an ordinal, which the public getters turn back into enum values.
 */
package bravaRa;

import SaveState.DescribedEnum;
import SaveState.EnumAutoSaveEvent;
import SaveState.EnumAutoSaveReport;
import SaveState.StateBoard;

import java.io.File;
import java.util.logging.Level;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

// *********************************************************************************************
// * Program Options
// *********************************************************************************************
public class ProgramOptions {
  
  /**
   * Supplies the initial values shown in the form and receives the edited values in saveAndClose.
   */
  StateBoard stateBoard = StateBoard.getStateBoard();
  
  // Form items
  Stage stage;
  /**
   * RadioButtonGroup adds its buttons to this grid, so the grid must be created before either
   * group is constructed.
   */
  GridPane grid;
  
  // radio button groups
  RadioButtonGroup saveEvent;
  RadioButtonGroup saveReport;
  
  // Log level
  ChoiceBox<String> levelSelector;
  
  // Cursor view option
  CheckBox cbCursorView = new CheckBox("Enable Cursor View");
  
  // Current directory for saving reports
  File reportDir = stateBoard.getReportDirectory();
  
  // Get the currently selected event and report settings
  public EnumAutoSaveEvent getSaveEvent() { return EnumAutoSaveEvent.values()[saveEvent.getSelected()]; }
  /**
   * Both getters index values() with the group's selected position. That position equals the
   * constant's ordinal because each button is stored at its ordinal. A result of -1, meaning
   * nothing is selected, would throw ArrayIndexOutOfBoundsException.
   */
  public EnumAutoSaveReport getSaveReport() { return EnumAutoSaveReport.values()[saveReport.getSelected()]; }
  
  // Get the currently selected log level
  public Level getLevel() { return Level.parse(levelSelector.getValue()); }
  
  // When exiting, save the options
  private void saveAndClose(Stage stage) {
    // Settings are written only here, so Cancel or closing the window discards every change,
    // including a newly chosen directory.
    stateBoard.setAutoSaveEvent(getSaveEvent());
    stateBoard.setAutoSaveReport(getSaveReport());
    stateBoard.setReportDirectory(reportDir);
    stateBoard.setLoggingLevel(getLevel());
    stateBoard.setEnableCursorView(cbCursorView.isSelected());
    stage.close();
  }
  
  // *********************************************************************************************
  // * Main program option dialog form
  // *********************************************************************************************
  public ProgramOptions() {
    
    // Define our form window
    Stage stage = new Stage();
    // Modal to the whole application, so other windows take no input until this one closes.
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle("CableTestStudio Program Options");
    stage.getIcons().add(BravaRa.getHolder().CtIcon);
    stage.setMinWidth(250);
    
    // Define our field grid
    grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(10);
    grid.setPadding(new Insets(20, 150, 10, 10));
    
    // Define our OK button
    Button btnOK = new Button();
    btnOK.setText("Save Changes");
    btnOK.setOnAction(e -> saveAndClose(stage));
    
    // Define our Cancel button
    Button btnCancel = new Button();
    btnCancel.setText("Cancel");
    btnCancel.setOnAction(e -> stage.close());
    
    // Define the save report directory elements
    Label lblSaveDir = new Label("Auto report directory:");
    // Starts with the directory from the state board; the chooser handler below updates this text.
    Label saveDir = new Label(reportDir.getPath());
    Button btnSetSaveDir = new Button("Set report directory");
    btnSetSaveDir.setOnAction(e -> {
      // The chosen directory is held locally until Save Changes.
      File chosen = Dialogs.directoryChooser(stage.getScene(), "Choose report directory");
      // A null result, such as when the chooser is dismissed, keeps the previous directory.
      if (chosen != null) {
        reportDir = chosen;
        saveDir.setText(reportDir.getPath());
      }
    });
    
    HBox savebox = new HBox();
    savebox.setPadding(new Insets(5));
    savebox.getChildren().addAll(lblSaveDir, saveDir, btnSetSaveDir);
    // Spans both columns so that the directory row sits above the two selection columns.
    GridPane.setColumnSpan(savebox, 2);
    grid.add(savebox, 0, 0);
    
    // Column headers for selection groups 
    Label gen1 = new Label("Auto-generated report triggers");
    Label gen2 = new Label("Auto-generated report type");
    // The headers sit in row 2, and each radio group starts at row 3, directly beneath its header.
    grid.add(gen1, 0, 2);
    grid.add(gen2, 1, 2);
    
    // Radio button group to select the reporting trigger event
    saveEvent = new RadioButtonGroup(0, 3, EnumAutoSaveEvent.values(),
        stateBoard.getAutoSaveEvent().ordinal());
    
    // Radio button group to select the report type
    saveReport = new RadioButtonGroup(1, 3, EnumAutoSaveReport.values(),
        stateBoard.getAutoSaveReport().ordinal());
    
    // Logging level
    grid.add(new Label("Set Logging Level"), 0, 6);
    // Each group fills one row per constant from row 3 down. Rows 6 to 8 therefore stay clear only
    // while neither enum has more than three constants.
    levelSelector = new ChoiceBox<String>();
    // Every entry is a name that Level.parse accepts, so getLevel can convert whichever item is
    // selected.
    levelSelector.getItems().add("ALL");
    levelSelector.getItems().add("FINE");
    levelSelector.getItems().add("INFO");
    levelSelector.getItems().add("WARNING");
    levelSelector.getItems().add("SEVERE");
    levelSelector.getItems().add("OFF");
    grid.add(levelSelector, 1, 6);
    // Level.toString gives the level name, so a current level of INFO selects the "INFO" item.
    levelSelector.setValue(BravaRa.getLoggingLevel().toString());
    
    // Cursor view enable checkbox
    cbCursorView.setSelected(stateBoard.getEnableCursorView());
    grid.add(cbCursorView, 0, 7);
    
    // Finish up the dialog form
    grid.add(btnOK, 0, 8);
    grid.add(btnCancel, 1, 8);
    
    Scene scene = new Scene(grid);
    stage.setScene(scene);
    // Blocks until either button or the window's close control shuts the stage, and only then does
    // the constructor return.
    stage.showAndWait();
  }

  // *********************************************************************************************
  // * Radio button group definition
  // *********************************************************************************************
  class RadioButtonGroup {
    /**
     * Selecting one button in this group clears the others.
     */
    ToggleGroup eventGroup = new ToggleGroup();
    RadioButton[] eventButtons;
    /**
     * Each button goes in column gridX at row gridY plus the constant's ordinal. For example,
     * ordinal 2 with gridY 3 lands in row 5. The array slot is the ordinal too.
     */
    public RadioButtonGroup(int gridX, int gridY, DescribedEnum[] enumValues, int defaultIndex) {
      eventButtons = new RadioButton[enumValues.length];
      for (DescribedEnum e : enumValues) {
        RadioButton b = new RadioButton(e.getDesc());
        b.setToggleGroup(eventGroup);
        grid.add(b, gridX, gridY + e.ordinal());
        eventButtons[e.ordinal()] = b;
      }
      // values() lists constants in ordinal order, so a toggle's position in this list matches its
      // ordinal. An out-of-range defaultIndex throws IndexOutOfBoundsException.
      eventGroup.selectToggle(eventGroup.getToggles().get(defaultIndex));
    }
    
    /**
     * Scans the buttons comparing by identity and returns the matching index, or -1 when no toggle
     * is selected.
     */
    public int getSelected() {
      int selected = -1;
      Toggle toggle = eventGroup.getSelectedToggle();
      for (int i = 0; i < eventButtons.length; i++)
        if (toggle == eventButtons[i]) selected = i;
      return selected;
    }
  }
}
