package commandBase;

import dalmeMex.CommsInterfaceBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/** This strnucture holds the pending command data as well
 * as the response data. Many structures are allocated and
 * queued as required, in respose to outgoing commands from
 * automation or the user
 *
 */
public class CmdStruct {

	/**
	 * A fair, single-permit semaphore, so lock and unlock need not be called from the same thread,
	 * and waiting threads get the lock in arrival order.
	 */
	private final Semaphore cmdStrucLock = new Semaphore(1, true);

	//For a live stream data retriever
	public BlockingQueue<String> liveResponseStrs = null;

	//The textual cmd to send
	public String command;
	public String originalCmd;
	public String backEndDeviceHandler;
	public boolean defaultDeviceIsValid = true;
	public CommsInterfaceBase defaultDeviceCI;

	//binary cmd to send
	public byte[] binCommand;
	//list of string if using a long script
	public List<String> longCommand;

    //Will contain any leading whitespace. Generally blank
	public String probableEcho;

	//Reply from the QTL1000, one entry per line
	public List<String> response;
	public String stringResponse;
	
	//raw responses
	public byte[] bArray;
	
	//data block
	public ByteBuffer bBuffer=null;

	public int action;
	public boolean commsError=false;

	public CmdStruct(){
		commonInit();
	}

	public CmdStruct(String cmdStr) {
		commonInit();
		command=cmdStr;
	}

	public CmdStruct(byte[] binCommand) {
		commonInit();
		this.binCommand = binCommand;
	}

	private void commonInit(){
		command = null;
		binCommand = null;
		longCommand = new ArrayList<String>();
		response =new ArrayList<String>();
		bArray=null;
		backEndDeviceHandler=null;
		action=-1;
		commsError=false;
		probableEcho=null;
	}

	//Single entry point to add lines to the response. If a response queue has been setup,
	//we post the data into that queue. If not, we just add the line to the response list
	public void addReplyStr(String s) {
		// Lines go to the live queue or to the response list, never to both, so streaming readers
		// must drain the queue.
		if (liveResponseStrs!=null){
			// put blocks while a bounded queue is full. If interrupted, the line is dropped and
			// the interrupt flag is not restored.
			try {liveResponseStrs.put(s);} catch (InterruptedException e) {e.printStackTrace();}
		}else{
			response.add(s);
		}
	}

	//Store the old command string and then push the new one to it's place
	public void replaceCommand(String newCmd){
		// Calling this twice loses the first command, because originalCmd only keeps the value
		// just replaced.
		originalCmd=command;
		command=newCmd;
	}

	public void lockCmdStruc() {
		// Not interruptible, so a caller waits until unlockCmdStruc is called, even if it is
		// interrupted.
		cmdStrucLock.acquireUninterruptibly();
	}
	
	public void unlockCmdStruc() {
		cmdStrucLock.release();
	}
	
	public void clearResponseFields()  {
		// Clears only the response list, the error flag and bArray. stringResponse, bBuffer and
		// the live queue are kept.
		response.clear();
		commsError=false;
		bArray=null;
	}
	
}
