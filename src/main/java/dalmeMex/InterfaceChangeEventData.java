/*
 * Reports that one comms interface was added or removed by pairing the interface with the kind of
 * change. The constructor sets both through the public setters, and both stay changeable
 * afterwards.
 */
package dalmeMex;

public class InterfaceChangeEventData {

	private CommsInterfaceBase deviceInterface;
    private InterfaceChangeEventTypes interfaceChangeEventType;

   
	public InterfaceChangeEventData(CommsInterfaceBase deviceInterface, InterfaceChangeEventTypes interfaceChangeEventType) {
		setDeviceInterface(deviceInterface);
		setInterfaceChangeEventType(interfaceChangeEventType);
	}
	
	public CommsInterfaceBase getDeviceInterface() {
		return deviceInterface;
	}
	
	public void setDeviceInterface(CommsInterfaceBase deviceInterface) {
		this.deviceInterface = deviceInterface;
	}
	
	public InterfaceChangeEventTypes getInterfaceChangeEventType() {
		return interfaceChangeEventType;
	}
	
	public void setInterfaceChangeEventType(InterfaceChangeEventTypes interfaceChangeEventType) {
		this.interfaceChangeEventType = interfaceChangeEventType;
	}
    
}
