/*
 * Simulates a cable tester without hardware by filling inherited model state with generated data.
 * The constructors give each link a decoded EEPROM record with the given vendor strings and a
 * 0..253 data ramp. Setters then inject eye data, eye heights, bit error rates or a whole parsed
 * response, while the test and poll hooks do nothing.
 */
package ctModel;

import ElsanoLogging.ElsanoLoggerInterface;

import fendeVo.ElementEepromDecode;
import fendeVo.XmlResponse;

import java.util.logging.Level;

//Virtual Cable Tester, for testing without the hardware
public class CTUnit extends CableTesterModel implements ElsanoLoggerInterface{

	/**
	 * The state write is made under this object's lock.
	 */
	public synchronized void setState(CTState st) {
		
		this.state = st;
		
	}

	
	/**
	 * Relies on links and eepromData from the superclass, so it runs after super(); data[j] = j,
	 * so byte 10 holds 10.
	 */
	private void initEepromData (String name, String part, String ser) {
		
        for (int i=0; i < links; i++){
            eepromData[i] = new EepromData();
            eepromData[i].decode = new ElementEepromDecode();
            eepromData[i].decode.setVendorName(name);
            eepromData[i].decode.setVendorPart(part);
            eepromData[i].decode.setVendorSerial(ser);
            eepromData[i].data = new int[254];

            	for (int j=0;j<254;j++){
            		eepromData[i].data[j] = j;
            	}
        	}
	}
	
	public CTUnit(String name, String part, String ser) {
		super();
		
		initEepromData(name, part, ser);
		
        // The identity is the same whatever vendor strings are passed.
        identity = new Identity("Elsano Virtual Cable Tester", 
        		"Cable Tester", "9999-9-999", 1f, 1f, 1f, "0");


	}	

    public CTUnit ()	{     
    	// Unlike the other constructor, this one leaves identity as the superclass set it.
    	super();
        initEepromData("defaultName", "defaultPart","defaultSerial");
    }
    
    
    //fills every lane's eye with a ramp of generated values
    public void createEyeData (int width, int height){
    	logToDefault(Level.INFO,"Creating Eye Data of width "+width + " and height " + height);
    	
        setEyeSize(height, width);
    	
    	// For example, 100 by 64 gives 6400 cells and a step of 10; above 65535 cells the step is
    	// 0, and a zero width or height throws ArithmeticException.
    	int step = 65535 / (width * height);
    	// The value is not reset per lane, so each lane continues the previous lane's ramp.
    	int value = 0;
    	
    	for (int i = 0; i < links*lanes; i++) {
    		int[][] eyeData = new int[height][width];
	    	for (int x = 0; x < width; x++) {
	    		for (int y = 0; y < height; y++) {
	    			// The x loop is outer, so the ramp runs down each column of the [y][x] array.
	    			eyeData[y][x] = value;
	    			value = (value + step) % 65535;
	    		}    		
	    	}
	    	setEyeData(i, eyeData);		
		}    	
    }
    
    public void setBitErrorRate(int lane, double rate){        		
        // The lane picks an entry of Bert.listLinks, so currentState must hold that many entries.
        currentState.Bert.listLinks.get(lane).Rate = rate; 
    }
    
    public void setBitErrors(int lane, long num){
        currentState.Bert.listLinks.get(lane).Errors = num;
    }
    
    
    
    public void setCurrentState(XmlResponse state){       
        currentState = state;     
    }
    
    public void setEyeHeight(int lane, double eyeHeight)   {    	
        this.eyeHeight[lane] = eyeHeight;        
    }
    
	
	public void setAllEyePassing() {
		for (int i=0; i < links*lanes; i++) {
			// Gives each eye 1.5 times the pass threshold, for example 30 for a threshold of 20.
			this.setEyeHeight(i, passingEyeHeight * 1.5d);
		}		
	}
	
	public void setAllBer(double ber) {
        for (int i=0; i<links*lanes; i++)
        {
            setBitErrorRate(i, ber);
        }		
	}	

	//not used in simulation
	@Override
	public void startTest() {}
	@Override
	public void updateBertStats() {}
	@Override
	public void pollAlways() {}
	@Override
	public void pollOnComplete() {}
	
}
