package device;

import dalmeMex.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @classname : DeviceBase
 * @details : <b>Description</b>
 *          <br>A base class for devices.
 *          <br>Allows construction of device object with one or more open communications links.
 */
public class DeviceBase {

	//details merged in from the comms interfaces
	protected Map<String, String> details = new HashMap<String, String>();

	//list of the conflicts between description strings
	protected List<String> detailsConflicts = new ArrayList<String>();
	

	/**
	 * The list of currently associated CommDescriptors  
	 */
	private List<CommsInterfaceBase> commsInterfaces = new ArrayList<CommsInterfaceBase>();
	
	
	/**
	 * @methodname : DeviceBase
	 * @param commsInterface : Communications interface to be linked to this device
	 * @details : <b>Description</b>
	 *          <br>Constructor. Takes ownership of the comms interface.
	 */
	public DeviceBase(CommsInterfaceBase commsInterface) {
		addInterface(commsInterface);
	}

	/**
	 * @methodname : findInterfaceIndex
	 * @param commsDescriptor : descriptor to search for
	 * @return int     : Index in the internal interface list OR -1 for failure
	 * @details : <b>Description</b>
	 *          <br> Finds the interface in the list of internal comms interfaces
	 */
	private int findInterfaceIndex(CommsInterfaceBase commsDescriptor) {
		// Matching compares interface types, so a device holds at most one interface of each type.
		int retVal=-1;
		int idx = 0;
		for(CommsInterfaceBase cd : this.getCommsInterfaces()){
			if (cd.getInterfaceType()==commsDescriptor.getInterfaceType()){
				retVal=idx;
				break;
			}
			idx++;
		}

		return retVal;
	}

	/**
	 * @methodname : addInterface
	 * @param commsDescriptor : New comms interface to be added
	 * @return boolean : True for success, false for failure
	 * @details : <b>Description</b>
	 *          <br> Adds a new comm circuit interface to the device.  Maintains index of comm circuits.
	 *          Takes ownership of the comms descriptor.
	 */
	public boolean addInterface(CommsInterfaceBase commsDescriptor){
		boolean retVal=false;
		// The duplicate check runs outside the lock, so two concurrent adds of the same interface
		// can both pass it.
		int idx = this.findInterfaceIndex(commsDescriptor);
		if(idx == -1){
			synchronized (this.getCommsInterfaces())  {			
				this.getCommsInterfaces().add(commsDescriptor);
				// The interface is flagged as assigned and its details are merged into this
				// device's details, with any disagreements recorded as conflicts.
				commsDescriptor.setAssignedToDevice(true);
				mergeData(commsDescriptor);
			}
			retVal=true;
		}
		return retVal;
	}
	
	/**
	 * @methodname : removeInterface
	 * @param commsDescriptor : Interface to be removed
	 * @details : <b>Description</b>
	 *          <br> Removes the interface from the device.
	 */
	public void removeInterface(CommsInterfaceBase commsDescriptor){
		int idx=this.findInterfaceIndex(commsDescriptor);
		if (idx!=-1){
			synchronized (this.getCommsInterfaces())  {
				// remove uses equals on the interface, which may differ from the type match used
				// by findInterfaceIndex.
				this.getCommsInterfaces().remove(commsDescriptor);
				commsDescriptor.setAssignedToDevice(false);
			}
		}
	}

	private void mergeData(CommsInterfaceBase commsDescriptor){
		commsDescriptor.mergeDetails(details, detailsConflicts);
	}	

	/**
	 * @methodname : getUserSerialNumber
	 * @return String : User selected serial number, or NULL for failure
	 * @details : <b>Description</b>
	 *          <br> Returns the user selected serial number of the first comms interface
	 */
	public String getUserSerialNumber() {
		// The first interface added is the one treated as primary for serial numbers.
		if(this.getCommsInterfaces().size() == 0){
			return null;
		}else {
			return getCommsInterfaces().get(0).getUserSerialNumber();
		}		
	}
	
	/**
	 * @methodname : getCommsSerialNo
	 * @return String : Standard Comms Serial number
	 * @details : <b>Description</b>
	 *          <br> Returns the real serial number extracted from the comms interface
	 */
	public String getCommsSerialNo() {
		if(this.getCommsInterfaces().size() == 0){
			return null;
		}else {
			return getCommsInterfaces().get(0).getCommsSerialNo();
		}		
	}	

	public int getInterfaceCount() {
		return getCommsInterfaces().size();
	}

	public CommsInterfaceBase getInterface(int i) {
		// Out-of-range indexes return null instead of throwing.
		if( (i < 0)  || (i >= getCommsInterfaces().size()) ){
			return null;
		}else{
			return getCommsInterfaces().get(i);
		}
	}
	public List<CommsInterfaceBase> getCommsInterfaces() {
		return commsInterfaces;
	}

	public void setCommsInterfaces(List<CommsInterfaceBase> commsInterfaces) {
		// Replacing the list does not update assignment flags or merged details, and code already
		// locking the old list no longer synchronizes with users of the new one.
		this.commsInterfaces = commsInterfaces;
	}

	/**
	 * @methodname : getOpenInterface
	 * @return    : Reference to an open communication interface, or NULL for failure.
	 * @details : <b>Description</b>
	 *          <br>Returns the first interface in the list that is open.
	 */
	public CommsInterfaceBase getOpenInterface(){
		CommsInterfaceBase retVal = null;
		// The scan holds the list lock so adds and removes cannot change the list mid-iteration.
		synchronized ( this.getCommsInterfaces())  {
			for(CommsInterfaceBase ci: this.getCommsInterfaces()){
				if (ci.isOpen()){
					retVal = ci;
					break;
				}
			}
			return retVal;
		}		
	}		
}
