package lanviTra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The are 3 sets of ethernet entry points to a unit (HTTP REST, TELNET, TCP), and there are multiple commands
 * in a GUI window, so to avoid issues with sync and locking, ethernet transactions try to reuse the socket
 * on a device.
 * 
 * The socket pool is created to make this easy !.
 * 
 * The pool is static, so can't initiate two pools or shutdown a pool. The assumption is that the pool is
 * transient and persists for the duration of running an progamme.
 * 
 */

public class SocketPool {

	/**
	 * Static and guarded by one fair semaphore, so every SocketPool instance shares the same list
	 * and lock.
	 */
	private static final List<PooledSocket> socketList = new LinkedList<>();
	private static final Semaphore listLock = new Semaphore(1, true); 
	
	/**
	 * On request we look up the list for existence of a suitable socket and return it
	 * if found, or otherwise create a new one and return that.
	 */	
	public PooledSocket acquireSocket(InetSocketAddress address, int timeout) throws IOException {
		// try to get shared one from the list
		PooledSocket retVal = acquireFromList(address);
		
		// if there isn't, create new one
		if (retVal == null) {
			// create returns null when another thread added a socket for this address after the
			// lookup; that socket is then taken from the list.
			retVal = create(address, timeout);
			if (retVal == null) retVal = acquireFromList(address); 	}
		return retVal;
	}

	/**
	 * release the socket.
	 */
	public void releaseSocket(PooledSocket ps) {
		ps.release(); }

	/**
	 * 	create a native socket we can use and initialise it to as much as
	 *  possible. Then put it on the list.
	 *  Returns null if a socket for the address is already on the list.
	 */
	private PooledSocket create(InetSocketAddress address, int timeout) throws IOException {
		PooledSocket retVal = new PooledSocket();
	    
	    try {
			listLock.acquire();
			try {
				// make sure we don't already have one on the list
				for (PooledSocket ps : socketList) {
					// Matches on the address text plus the port, the same rule as acquireFromList,
					// so the two methods agree on what counts as a duplicate.
					String ownerHost = ps.getInetAddress().toString();
					String requestedHost = address.getAddress().toString();
					
					if (ownerHost.equals(requestedHost)) {
						if (ps.getPort() == address.getPort()) {
							retVal = null;
							break;		// already have socket on the list
						}
					}
				}
				
				if (retVal != null) {
					// The socket is acquired before it is connected and listed, so no other caller
					// can take it while it is being set up.
					retVal.acquire();
					retVal.connect(address, timeout);
					retVal.setReuseAddress(true);
					socketList.add(retVal);
				}
			}
			// declare error, close out not connected socket, free handling to calling object
			catch (IOException e) {	
				// A failed connect closes the socket and rethrows it, so nothing half-connected is
				// left on the list.
				retVal.close();			
				retVal = null;
				throw e;
			} 
			finally {
				listLock.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    return retVal;
	}
	
	/**
	 * Method to search the socket pool and get a socket if one exists for the supplied details
	 * by address, or null if it is not found.
	 */
	private PooledSocket acquireFromList(InetSocketAddress address) {
		PooledSocket retVal = null;
		
		/* 
		 * go look at the list block the listLock so long as we are searching if we find
		 * a socket at the matching address, set the return value pointer to it and stop
		 * searching.
		 * If we do not find it we will return with a null socket in the return value
		 */
		try {
			listLock.acquire();
			try {
				for (PooledSocket ps : socketList) {
					String ownerHost = ps.getInetAddress().toString();
					String requestedHost = address.getAddress().toString();
					
					if (ownerHost.equals(requestedHost)) {
						if (ps.getPort() == address.getPort()) {
							retVal = ps;
							break;		// we have a socket ready for use
						}
					}
				}
			} finally {
				listLock.release(); }
		} catch (InterruptedException e) {
			e.printStackTrace(); }

		/*
		 *  if we already pull socket from the list, we acquire it. 
		 *  We acquire after leaving the list lock.
		 */
		if (retVal != null) {
			try {
				retVal.acquire();
				} catch (InterruptedException e) {
				e.printStackTrace(); }	}
		return retVal;
	}
}
