package lanviTra;

import java.util.concurrent.Semaphore;

/**
 * A socket kept in the SocketPool. One user holds it at a time; closing it hands it back to the
 * pool with its connection still open, so the next user of the same address goes on over it.
 */
public class PooledSocket extends java.net.Socket {

	private final Semaphore inUse = new Semaphore(1, true);

	public void acquire() throws InterruptedException {
		inUse.acquire();
	}

	public void release() {
		if (inUse.availablePermits() == 0) {
			inUse.release();
		}
	}

	@Override
	public synchronized void close() throws java.io.IOException {
		// A socket that never connected is not on the pool's list and is really closed.
		if (!isConnected()) {
			super.close();
		}
		release();
	}
}
