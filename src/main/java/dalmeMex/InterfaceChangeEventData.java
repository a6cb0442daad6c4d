package dalmeMex;

public class InterfaceChangeEventData {

	private DalmeMexBase deviceInterface;
    /**
     * Whether the interface was added to or removed from the system.
     */
    private InterfaceChangeEventTypes interfaceChangeEventType;

   
	public InterfaceChangeEventData(DalmeMexBase deviceInterface, InterfaceChangeEventTypes interfaceChangeEventType) {
		setDeviceInterface(deviceInterface);
		setInterfaceChangeEventType(interfaceChangeEventType);
	}
	
	public DalmeMexBase getDeviceInterface() {
		return deviceInterface;
	}
	
	public void setDeviceInterface(DalmeMexBase deviceInterface) {
		this.deviceInterface = deviceInterface;
	}
	
	public InterfaceChangeEventTypes getInterfaceChangeEventType() {
		return interfaceChangeEventType;
	}
	
	public void setInterfaceChangeEventType(InterfaceChangeEventTypes interfaceChangeEventType) {
		this.interfaceChangeEventType = interfaceChangeEventType;
	}
    
}
