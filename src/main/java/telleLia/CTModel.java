/*
 * Stands in for a cable tester with no hardware. The private constructor fills each link's EEPROM
 * data from a dummy element and sets a fixed identity. create() then names the device, opens the
 * control dialog, hands the dialog's controller this model and starts a polling thread. That
 * thread calls the inherited polling step and stateUpdated about once a second until shutdown
 * clears the volatile flag. The controller drives the setters here. Cable presence and lane
 * mapping call stateUpdated only when the value really changes.
 */
package telleLia;

import fendeVo.ElementEeprom;
import fendeVo.LinkStatusEnum;

import ctModel.CableTesterModel;
import ctModel.EepromData;
import ctModel.Identity;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class CTModel extends CableTesterModel implements Runnable {


	FXMLLoader fxmlLoader;

	private Thread pollingThread;
	private volatile boolean enablePollingThread=true;
	
	/**
	 * Writes the same Rate into each of the getTotalLanes() BERT link entries, without calling
	 * stateUpdated.
	 */
	public void setBitErrorRate(double rate){
		for (int i=0;i<this.getTotalLanes();i++) {
			currentState.Bert.listLinks.get(i).Rate=rate;
		}
	}
	
	/**
	 * Valid only after loadDialog has loaded the FXML, since fxmlLoader is assigned there.
	 */
	TelleLiaController getController()
    {
        return fxmlLoader.getController(); 
    }
		
    void loadDialog(){
		Stage stage = new Stage();
		fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/TelleLiaDialog.fxml"));
		try {
			fxmlLoader.load();
			stage.setTitle("Virtual Cable Tester Control");
			Scene scene = new Scene(fxmlLoader.getRoot(), 600, 400);
			stage.setScene(scene);
			scene.getStylesheets().add(getClass().getResource("/css/AppStyleSheet.css").toExternalForm());
			stage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }	    
	
	
	/**
	 * Private, so instances come only from create(), which finishes the wiring and starts the
	 * thread.
	 */
	private CTModel(){
		pollingThread=new Thread(this);
		pollingThread.setName("VirtualModel");
		for (int i=0;i<links;i++) {
			ElementEeprom eeData = ElementEeprom.dummy();
			this.eepromData[i] = new EepromData();
			this.eepromData[i].setData(eeData.pages.get(0).toBytes());
			this.eepromData[i].setDecode(eeData.Decode);
			this.eepromData[i].decode.setVendorName("Elsano");
			this.eepromData[i].decode.setVendorPart("Virtual Tester");
			this.eepromData[i].decode.setVendorSerial("867-5309");
		}
		identity = new Identity("Elsano Virtual Cable Tester", "Cable Tester", "9999-9-999",1f,1f,1f,"0");
	}
	
	/**
	 * Order matters: the dialog must load before getController, and setModel sets eye heights and
	 * link states before the first stateUpdated and before polling starts.
	 */
	public static CTModel create(){
		CTModel newmodel=new CTModel();
		newmodel.connectedDevice.set("Virtual");
		newmodel.loadDialog();
		newmodel.getController().setModel(newmodel);
		newmodel.stateUpdated();
		newmodel.pollingThread.start();		
		return newmodel;
	}
	
	void setLinkStateToWorking(){
		// One entry per lane of every link, links*lanes in all.
		for (int i=0;i<links*lanes;i++){
			setLinkStatus(i, LinkStatusEnum.TRAINED);
		}				
	}
	
    void checkCableState(){
    	// Called on every cable change and on every pollAlways, so unpluggedState repeats each
    	// poll while any cable is absent.
    	if (!this.getAllCablePresent()) {unpluggedState();}
    }
    
    
    public void setCablePresent(int link, boolean val){
    	boolean old=this.cablePresent[link].get();
    	this.cablePresent[link].set(val);
    	// The cable check runs even when the value is unchanged; stateUpdated runs only on a real
    	// change.
    	this.checkCableState();
    	if (old!=val) {stateUpdated();}
    }
    
    public void setLaneMapping(int lane, int val){
    	int old=this.laneMapping[lane].get();
    	this.laneMapping[lane].set(val);
    	if (old!=val) {stateUpdated();}
    }
    
    
    @Override
    public synchronized void updateBertStats(){
    	// Each call adds getSpeedAsFloat()*1E9 to every lane's counter; for example, a speed of 25
    	// adds 2.5E10.
    	for (int i=0;i<links*lanes;i++) {
    		bitsSent[i] += this.getSpeedAsFloat() * 1E09; 
    	}
    }

 
	@Override
	public void run() {
		// A stop set by shutdown takes effect only after the current sleep.
		while(enablePollingThread){
			this.statePollingLoop();	
			this.stateUpdated();
			// An interrupt is only printed and the loop goes on, so only shutdown ends it.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void shutdown(){
		// Volatile, so the polling thread sees the change at its next loop check.
		this.enablePollingThread=false;
	}

	@Override
	public void startTest() {
		
	}

	public void setEyeHeight(int lane, double h) {
		this.eyeHeight[lane]=h;
	}

	@Override
	public void pollAlways() {
    	checkCableState();		
	}

	@Override
	public void pollOnComplete() {
		
	}
	
	
}
