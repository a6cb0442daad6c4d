package bravaRa;

import fendeVo.ElementEepromDecode;

import ctModel.CableTesterModel;

import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

// *********************************************************************************************
// * SetCableDetails 
// 
// *********************************************************************************************
public class SetCableDetails {
  
  // Form items
  Stage stage;
  GridPane grid;
  
  // radio button groups
  ProgramOptions.RadioButtonGroup saveEvent;
  ProgramOptions.RadioButtonGroup saveReport;
  
  // Reference to the connected cable tester
  CableTesterModel model;

  // Hashmap containing the text entry fields
  HashMap<String, TextField> fieldMap;
  
  
  // Decoded cable data fields
  ElementEepromDecode decode;
  
  
  // Update the cable description fields
  private void saveAndClose(Stage stage) {
    // The values are copied out of the text fields before the stage closes, and the copy is keyed
    // by the same field names used to build the form.
    HashMap<String, String> newValue = new HashMap<String, String>();
    
    // Collect the edited values from the text entry fields
    for (String fieldName : fieldMap.keySet())
      newValue.put(fieldName, fieldMap.get(fieldName).getText());

    // close window and update
    stage.close();
    // Only the first EEPROM element is edited; the decode object is updated in place and then
    // stored back.
    decode.setByName(newValue);
    // The model is changed only on Save Changes; Cancel leaves both the decode and the model
    // untouched.
    model.eepromData[0].setDecode(decode);
  }
  
  // *********************************************************************************************
  // * Cable details dialog form
  // *********************************************************************************************
  public SetCableDetails(CableTesterModel model) {
    this.model = model;
    
    // Define our form window
    Stage stage = new Stage();
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle("Set Cable Details");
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
    

    // Construct the set of text entry fields
    // We'll programatically add a label and text entry field for each cable description
    // field we find
    int rowNumber = 1;
    fieldMap = new HashMap<String, TextField>();
    decode = model.eepromData[0].getDecode();
    HashMap<String, String> oldValue = decode.getByName();
    for (String s : decode.getDecodeFieldNames()) {
      Label fieldLabel = new Label(s);
      grid.add(fieldLabel, 0, rowNumber);
      TextField textField = new TextField();
      fieldMap.put(s, textField);
      // A field missing from the old values gets a null text, which shows as an empty field.
      textField.setText(oldValue.get(s));
      grid.add(textField, 1, rowNumber++);
    }
    
    // Finish up the dialog form
    grid.add(btnOK, 0, rowNumber);
    grid.add(btnCancel, 1, rowNumber);
    
    Scene scene = new Scene(grid);
    stage.setScene(scene);
    stage.showAndWait();
  }

}
