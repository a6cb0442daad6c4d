package dalmeMex;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

/**
 * Class returns the featues for a device/comms interface, based on stored
 * deafults, and a yet to be defined file to over ride those defaults. Anybody
 * who wants to know stuff abut an interface, will need to call this class and
 * tell it what they want to know
 * 
 * So the GUI, or the Remote wrapper, or a command, will use this class to know
 * what features they have, and should let them support We should probably
 * extend this to have default return sets, that just work to reduce the load on
 * this class, but I won't bother right now
 * 
 *
 */
public class DeviceInterfaceFeatures {
	
	final String propsFileName;
	/**
	 * Static and shared by every instance, so the first load wins, whatever file prefix later
	 * instances pass in.
	 */
	static DeviceInterfaceData defaultSettings;

    public DeviceInterfaceFeatures(String filePrefix){
    	propsFileName = filePrefix;
    }
    
	static DeviceFeaturesData deviceFeaturesData = null;

	private DeviceInterfaceData myFeatures;


	public void setFeaturesByDeviceType(String serialNo, CommsInterfaceType commsType) {
		checkAndLoad();
		setFeatures(serialNo, commsType);
	}
	
	public void setFeaturesByDeviceType(CommsInterfaceBase commsInterface) {
		checkAndLoad();
		setFeaturesByDeviceType(commsInterface.getCommsSerialNo(), commsInterface.interfaceType);
	}

	private void setFeatures(String serialNo, CommsInterfaceType commsType) {
		// Order matters: global defaults first, then the per-interface default, then the closest
		// serial range overrides both.
		setDefaultFeatures();
		applyInterfaceDefaults(commsType);
		if(serialNo != null){
			applyFullyQualifiedDefaults(serialNo, commsType);
		}		
	}

	private void applyInterfaceDefaults(CommsInterfaceType commsType) {
		String key = commsType.getAlt1Text()  + "::default";
		if(deviceFeaturesData.getFeaturesData().containsKey(key)){
			getMyFeatures().apply(deviceFeaturesData.getFeaturesData().get(key));
		}
	}

	private void applyFullyQualifiedDefaults(String serialNo, CommsInterfaceType commsType) {
		String[] parts = serialNo.split("-");
		String prefix = "";
		if(!parts[0].toLowerCase().startsWith("qtl")){
			prefix = "qtl";
		}		
		// For example, serial "QTL1079-02-005" on USB gives key "USB::qtl1079" and extendedKey
		// "USB::qtl1079-02". The serial part is lower-cased to match the stored keys.
		String key = commsType.getAlt1Text() + "::" + prefix + parts[0].toLowerCase();
		
		SortedMap <String, DeviceInterfaceData> rangeMap = deviceFeaturesData.filterPrefix(key);
		
		if(rangeMap == null) return;
		
		Set<String> keySet = rangeMap.keySet();
		if(keySet.isEmpty()) return;
		
		Iterator<String> keySetIt = keySet.iterator();
		String extendedKey = key + "-" + parts[1];
		
		String itKey = keySetIt.next(); 
		// Keys are sorted, so this picks the last key that is at or below extendedKey, ignoring
		// case. If the first key is already above it, nothing is applied.
		if(itKey.compareToIgnoreCase(extendedKey) > 0) return; //too early
		
		DeviceInterfaceData rangeData = rangeMap.get(itKey);
		
		while(keySetIt.hasNext()){
		     itKey = keySetIt.next();
		     if(itKey.compareToIgnoreCase(extendedKey) > 0) break;  //past the requested key
		     rangeData = rangeMap.get(itKey);
		}
		
		//now its in rangeData		
		getMyFeatures().apply(rangeData);
	}
	
	private void setDefaultFeatures() {
		// Throws if the loaded data has no "default" entry, because defaultSettings is then null.
		setMyFeatures(new DeviceInterfaceData(defaultSettings));		
	}
	
	private void checkAndLoad() {
		// Not synchronized. Concurrent first calls may each load the file.
		if (deviceFeaturesData == null){
			loadFromXMLPropFile();
			postLoadInit();			
		}		
	}

	public void postLoadInit(){
		// The key is exactly "default", unlike the "XXX::default" per-interface keys.
		defaultSettings = deviceFeaturesData.getFeaturesData().get("default");
	}

	private static String getApplicationPath() {
		// Resolved from the working directory, not from the location of the jar.
		return Paths.get(".").toAbsolutePath().normalize().toString();
	}

	private String propertyXMLFileFullPath() {
		
		String s=getApplicationPath() + File.separator + propsFileName + ".properties.xml";
		return s;
	}
	
	public void debugXML(){
		deviceFeaturesData = new DeviceFeaturesData();
		deviceFeaturesData.debug();
		saveToXMLPropFile();
	}
	
	public void loadFromXMLPropFile() {
		try{

			File file = new File(propertyXMLFileFullPath());
			
			// If the file exists but fails to parse, the data stays null and later lookups throw.
			if(file.exists()){ //load from the user-mods, if available
				JAXBContext jaxbContext = JAXBContext.newInstance(DeviceFeaturesData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// the user file is parsed without DTDs or external entities
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StreamSource(file));
				deviceFeaturesData = (DeviceFeaturesData) jaxbUnmarshaller.unmarshal(xmlReader);
			}else{ //load from the packaged defaults
				// A missing resource gives a null stream, which makes unmarshal fail.
				InputStream defaultProperties = this.getClass().getResourceAsStream("/config/updater-properties.xml");
				JAXBContext jaxbContext = JAXBContext.newInstance(DeviceFeaturesData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				deviceFeaturesData = (DeviceFeaturesData) jaxbUnmarshaller.unmarshal(defaultProperties);
			}	
		  } catch (JAXBException | XMLStreamException e) {
			e.printStackTrace();
		  }
	}
	
	private void saveToXMLPropFile(){

		try {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			deviceFeaturesData.setLastModified(sdf.format (date));
		
			JAXBContext jaxbContext = JAXBContext.newInstance(DeviceFeaturesData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			jaxbMarshaller.marshal(deviceFeaturesData, new File(propertyXMLFileFullPath()));

		  } catch (JAXBException e) {
			e.printStackTrace();
		  }
	}

    public DeviceInterfaceData getMyFeatures() {
		return myFeatures;
	}
	
	public void setMyFeatures(DeviceInterfaceData myFeatures) {
		this.myFeatures = myFeatures;
	}

}
