/*
 * Holds a private copy of received bytes with their length, and idx starts at 0. Both filling
 * constructors copy exactly rxLen bytes, either from a ByteBuffer, which moves its position
 * forward, or from the start of an array.
 */
package dalmeMex;

import java.nio.ByteBuffer;

public class DeviceDataBuffer {
	public int len = 0;
	public int idx = 0;
	public byte[] buffer;

	public DeviceDataBuffer() {
	}

	public DeviceDataBuffer(int rxLen, ByteBuffer bBuffer) {
		len=rxLen;
		buffer = new byte[rxLen];
		bBuffer.get(buffer, 0, rxLen);		
	}

	public DeviceDataBuffer(int rxLen, byte[] abuffer) {
		this.len = rxLen;
		this.buffer = new byte[rxLen];
	    System.arraycopy(abuffer, 0, this.buffer, 0, len);
	}

}
