/*
 * Handles the virtual tester's control dialog. initialize builds eight link-status choice boxes
 * and fills the eye-size choices. setModel is called by CTModel.create after the FXML load. It
 * links the model, sets every lane's eye height to 75, pushes the choice-box states and calls
 * stateUpdated. Each FXML handler reads a control and forwards its value to the model, so handlers
 * that touch model work only after setModel. Numeric fields are parsed as typed, so malformed text
 * throws NumberFormatException.
 */
package telleLia;

import ElsanoLogging.ElsanoLoggerInterface;

import fendeVo.LinkStatusEnum;

import ctModel.EventFlags;

import java.util.logging.Level;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class TelleLiaController implements ElsanoLoggerInterface {
	
	private CTModel model;
	private ChoiceBox<String>[] cb; 
   
	public TelleLiaController() {
       }
    
    public CTModel getModel() {
		return model;
	}
	
	public void setModel(CTModel model) {
		this.model = model;
		for (int lane=0;lane<model.getTotalLanes();lane++){
			model.setEyeHeight(lane, 75);
		}
		buttonUpdate(new ActionEvent());
		model.stateUpdated();
	}
	
	@FXML 
	private TextField bitErrorRateField;

	@FXML
	GridPane laneGrid;
	
	@FXML
	protected void initialize() {
		// Fixed at eight boxes, placed in grid rows 1 to 8 of column 2. buttonUpdate loops over
		// this count, not the model's lane count.
		cb = new ChoiceBox[8]; 	
		for (int i = 0; i < cb.length; i++) {
			cb[i]	= new ChoiceBox();
			for (LinkStatusEnum s : LinkStatusEnum.values()) {
				cb[i].getItems().add(s.name());
			}
			laneGrid.add(cb[i], 2, i+1);
			// Every box starts at TRAINED, so the buttonUpdate inside setModel sets all eight
			// links to TRAINED.
			cb[i].setValue(LinkStatusEnum.TRAINED.name());
		}
		bitErrorRateField.setText("0");
		valueEyeHeight.setText("75.0");
		
		// Offers sizes 8, 16, 32 and 64 for both eye axes.
		for (int j=8;j<=64;j*=2){
			selectEyeWidth.getItems().add(j);
			selectEyeHeight.getItems().add(j);
		}
		selectEyeWidth.setValue(8);
		selectEyeHeight.setValue(8);
	}
	
	@FXML
	private CheckBox checkRandomBitErrors;
	@FXML
	private ChoiceBox selectEyeWidth;
	@FXML
	private ChoiceBox selectEyeHeight;
	
	// Test states
	@FXML
	private CheckBox checkTestRun;
	@FXML
	private CheckBox checkPatChange;
	@FXML
	private CheckBox checkFault;
	@FXML
	private CheckBox checkComplete;
	
	// Trigger controls
	@FXML
	private CheckBox checkCabChange;

	
	@FXML
	void checkbox0(ActionEvent e)  {
		boolean checked=((CheckBox)e.getSource()).isSelected();
		model.setCablePresent(0, checked);
		// Either cable re-applies the link states once all cables are present again.
		if (model.getAllCablePresent()) {
			this.buttonUpdate(new ActionEvent());
		}
	}
	@FXML
	void checkbox1(ActionEvent e)  {
		boolean checked=((CheckBox)e.getSource()).isSelected();
		model.setCablePresent(1, checked);
		if (model.getAllCablePresent()) {
			this.buttonUpdate(new ActionEvent());
		}
	}
	
	@FXML
	void lanemap0(ActionEvent e)  {lanemapX(0,e);}
	@FXML
	void lanemap1(ActionEvent e)  {lanemapX(1,e);}
	@FXML
	void lanemap2(ActionEvent e)  {lanemapX(2,e);}
	@FXML
	void lanemap3(ActionEvent e)  {lanemapX(3,e);}
	@FXML
	void lanemap4(ActionEvent e)  {lanemapX(4,e);}
	@FXML
	void lanemap5(ActionEvent e)  {lanemapX(5,e);}
	@FXML
	void lanemap6(ActionEvent e)  {lanemapX(6,e);}
	@FXML
	void lanemap7(ActionEvent e)  {lanemapX(7,e);}
	
	void lanemapX(int lane, ActionEvent e)  {
		String value=((TextField)e.getSource()).getText();
		// Parses base 10. Non-numeric text throws before setLaneMapping, leaving the mapping
		// unchanged.
		int laneTo=Integer.parseInt(value, 10);
		model.setLaneMapping(lane, laneTo);
		logToDefault(Level.FINER, String.format("Debug: lane mapping %d -> %d",lane,laneTo));
	}	
	
	@FXML	void buttonUpdate(ActionEvent e)  {
		// Box index i is passed straight through as the link index for setLinkStatus.
		for (int i = 0; i < cb.length; i++) {
			model.setLinkStatus(i, LinkStatusEnum.valueOf(cb[i].getValue()));
		}
    }  
		
	@FXML	void updateBitErrorRate(ActionEvent e)  {
		// A single rate is applied to every lane at once.
		model.setBitErrorRate(Double.parseDouble(bitErrorRateField.getText()));
    }  

	@FXML	void handleCreateEyeData(ActionEvent e)  {
		int eyeWidth = (int) this.selectEyeWidth.getValue();
		int eyeHeight = (int) this.selectEyeHeight.getValue();
		
		// Spreads 65535 evenly over the eye's cells. For example, 8x8 gives 64 cells and an
		// increment of about 1023.98, so the first cell is 1023 and the last is about 65535.
		double increment=65535d/(eyeHeight*eyeWidth);
		
		logToDefault(Level.INFO, "Creating Eye Data of width "+eyeWidth+" and height "+eyeHeight);
		model.setEyeSize(eyeHeight, eyeWidth);
		for (int lane=0;lane<model.getTotalLanes();lane++){
			double eyeVal=0.0;
			int[][] eyeData = new int[eyeHeight][eyeWidth];
			// Fills column by column, top to bottom, so values rise down each column and then
			// across. Every lane gets the same pattern.
			for (int x = 0; x < eyeWidth; x++) {
				for (int y = 0; y < eyeHeight; y++) {
					eyeVal += increment;
					eyeData[y][x] = (int)eyeVal;
				}
			}
			model.setEyeData(lane, eyeData);
		}
		
		
		model.stateUpdated();
	}	
	
	@FXML	void handleApplyFlags(ActionEvent e)  {
		// checkTestRun and checkPatChange are not read here. The cable-change box drives the
		// Report flag.
		model.setFlag(EventFlags.Fault ,checkFault.isSelected());
		model.setFlag(EventFlags.Complete,checkComplete.isSelected());
		model.setFlag(EventFlags.Report,checkCabChange.isSelected());
	}
	
	@FXML
	private TextField valueEyeHeight;

	@FXML	void handleSetEyeHeight(ActionEvent e)  {
		// Reads the height from the field that fired the event and applies it to all lanes before
		// one stateUpdated.
		double height=Double.parseDouble(((TextField)e.getSource()).getText());
		for (int lane=0;lane<model.getTotalLanes();lane++){
			model.setEyeHeight(lane, height);
		}
		model.stateUpdated();
	}

}
