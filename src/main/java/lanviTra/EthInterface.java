package lanviTra;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceBase;
import dalmeMex.CommsInterfaceType;
import dalmeMex.DeviceChipType;
import dalmeMex.IFCommsIO;
import dalmeMex.StringConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * An Ethernet device interface that passes all channel and command work to the EthIOBase set
 * through setEth_IO. Until that is set, the delegating methods have no channel to use.
 */
public class EthInterface extends CommsInterfaceBase implements IFCommsIO {

    private final IDNInfo idnInfo;
    private final LocateDataBlock locateDataBlock;
    private EthIOBase ethIO;
    //Indicates that waiting for a response from a device is timed-out

    public volatile boolean pendingResponseTimeout;

    
    
    public EthInterface(CommsInterfaceType interfaceType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
        //From a commsInterface viewpoint, the information returned by the locate-response and from the idn commands are the same
        super(interfaceType, locateDataBlock, idnInfo, appName);
        
        this.locateDataBlock = locateDataBlock;
        this.idnInfo = idnInfo;
        this.setCommsSerialNo(idnInfo.getSerialNo());
        this.setProductStr(idnInfo.getProdString());
        setChipType(DeviceChipType.PIC32MZ);
        

        // The unique id starts as the IP address from the locate block. setEth_IO then adds the
        // port, so two devices at one address but on different ports stay distinct.
        setUniqueId(getIpAddress());
        

    }

    public void setEth_IO(EthIOBase ethIO) {
        this.ethIO = ethIO;
        
        //Append the port # of the connection to the unique id of the device
        setUniqueId( getUniqueId() + ":" +ethIO.port);
    }

    @Override
    public void identifyDevice() {

        // The serial is queried only when the constructor got none from idnInfo. A serial that is
        // already known is never overwritten.
        if (this.getCommsSerialNo() == null || this.getCommsSerialNo().isEmpty()) {
            //only when the device has a product-string in place, we accept the device as a valid-device
            CmdStruct cmd = new CmdStruct(StringConstants.cmdGetSerialNo);
            executeCommand(cmd);
            // The serial is accepted only when the reply has exactly two entries and the first
            // does not start with "fail:" in any case. Otherwise the serial stays null or empty.
            if ((cmd.response.size() == 2 && !cmd.response.get(0).toLowerCase().startsWith("fail:"))) {

                //Populate the product-serial# of the device
                this.setCommsSerialNo(cmd.response.get(0));

            }
        }

        //Let us get the device-information now
        super.identifyDevice();

    }

    /**
     * Checks if the socket is currently open
     *
     * @return true if the socket is open for transactions; false otherwise
     */
    public boolean isOpen() {
        return this.ethIO.isOpen();
    }
    /**
     * Opens a channel for communication with a physical device.
     *
     * @return
     */
    @Override
    public boolean open() {
        return this.ethIO.open();
    }
    /**
     * @return true if the channel was successfully closed; false otherwise.
     */
    @Override
    public boolean close() {
        return this.ethIO.close();
    }

    public void holdOpen() {
        this.ethIO.holdOpen();
    }

    public void forceClose() {
        this.ethIO.forceClose();
        
    }

    public void lockDevice() {
        this.ethIO.lockDevice();
    }

    public void unlockDevice() {
        this.ethIO.unlockDevice();
    }

    public void forceLockFlag(boolean value) {
        this.ethIO.forceLockFlag(value);

    }
    /**
     * Writes data over the communication channel to the physical device
     *
     * @param data
     * @return
     */
    @Override
    public boolean writeData(byte[] data) {
        return this.ethIO.writeData(data);
    }
    /**
     * Reads data over the communication channel from the physical device
     *
     * @return
     */
    @Override
    public byte[] readData() {
        return this.ethIO.readData();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        this.ethIO.executeCommand(cmd);
    }

    public void executeBinaryCommand(CmdStruct cmd) {

        this.ethIO.executeBinaryCommand(cmd);

    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        this.ethIO.executeBulkDataCommand(cmd);

    }
    /**
     * Returns the IP address of the device, as given by the locate data-block
     *
     * @return the IP address string
     */

    private String getIpAddress() {
        return getLocateDataBlock().getIpAddr();

    }

    /**
     * Two interfaces match on comms type and IP address only. Port and serial are ignored, so one
     * address with several ports counts as a single device here.
     */
    public boolean matches(EthInterface ciu) {
        boolean retVal = false;

        if (this.interfaceType == ciu.interfaceType
                && this.getIpAddress().equals(ciu.getIpAddress())) {
            retVal = true;
        }

        return retVal;
    }
    /**
     * Returns the list-items from l1 that don't find a place in l2
     *
     * @param l1
     * @param l2
     * @return
     */

    public static List<EthInterface> listNeDiff(List<EthInterface> l1, List<EthInterface> l2) {
        // The result lists, in order, the entries of l1 that match no entry of l2. A null list on
        // either side gives an empty result rather than all of l1. Each l1 entry is checked
        // against every entry of l2, so the cost is O(size of l1 × size of l2).
        boolean found = false;
        List<EthInterface> diffList = new ArrayList<>();
        if (l1 == null || l2 == null) {
            return diffList;
        }
        for (EthInterface l1Dev : l1) {
            found = false;

            for (EthInterface l2Dev : l2) {
                if (l1Dev.matches(l2Dev)) {
                    //we have a match
                    found = true;
                    break;
                }
            }
            if (!found) {
                diffList.add(l1Dev);

            }
        }
        return diffList;
    }

    /**
     * @return the locateDataBlock
     */
    public LocateDataBlock getLocateDataBlock() {
        return locateDataBlock;
    }

    /**
     * Checks if the current interface is the same a received data-block
     *
     * @param otherLocateDataBlock
     * @return true if the current interface is the same; false otherwise
     */
    public boolean matches(LocateDataBlock otherLocateDataBlock, CommsInterfaceType commsType) {
        // The IP address is compared before the type. Unlike the other matches method, this one
        // compares against a raw locate block before any interface exists for it.
        boolean retVal = true;

        if (retVal) {
            retVal = this.locateDataBlock.getIpAddr().equals(otherLocateDataBlock.getIpAddr());
        }
        if (retVal) {
            retVal = this.interfaceType == commsType;
        }

        return retVal;
    }
    
    /**
     * With no locate block, this returns false.
     */
    public boolean isManualIdentify() {
        boolean retVal = false;
        if(this.locateDataBlock != null) {
        retVal = this.locateDataBlock.isManualIdentify();
        
        }
        return retVal;
    }
    

}
