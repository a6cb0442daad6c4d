/*
 * Holds the connection settings for an Ethernet link and implements IFCommsIO with placeholders:
 * the boolean operations return false, readData returns null, and the other methods do nothing. It
 * keeps the target address and ports, a socket pool shared by every instance, a fair one-permit
 * semaphore per instance, and an interface type set through setCommsType.
 */
package lanviTra;

import commandBase.CmdStruct;

import dalmeMex.CommsInterfaceType;
import dalmeMex.IFCommsIO;

import java.net.InetAddress;
import java.util.concurrent.Semaphore;

public class EthIOBase implements IFCommsIO {

    protected String ipAddress;
    /**
     * -1 means no override port has been set.
     */
    protected int overridePort = -1; //overriding port #
    //port # that is assigned to the TCP/UDP connection
    protected int port = -1;
    /**
     * Static, so all instances and subclasses share one pool.
     */
    protected static final SocketPool socketPool = new SocketPool();
    /**
     * One permit with fairness on, so only one thread holds it at a time and waiting threads get
     * it in arrival order.
     */
    protected final Semaphore cmdLock = new Semaphore(1, true);
    private CommsInterfaceType interfaceType;
    public InetAddress remoteIPAddress = null;

    public EthIOBase() {
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean writeData(byte[] data) {
        return false;
    }

    @Override
    public byte[] readData() {
        // Callers get null here, not an empty array.
        return null;
        
    }

    @Override
    public void holdOpen() {
        
    }

    @Override
    public void forceClose() {
    }

    @Override
    public void lockDevice() {
        
    }

    @Override
    public void unlockDevice() {
      
    }

    @Override
    public void forceLockFlag(boolean value) {
        
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        
    }

    @Override
    public boolean enterBootMode() {
        
        return false;
    }


    public void setCommsType(CommsInterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    public CommsInterfaceType getCommsType() {
        // Null until setCommsType has been called.
        return this.interfaceType;
    }

}
