/*
 * Declares the steps a USB device subtype implements for device identification, with no shared
 * state or call order enforced here.
 */
package jalneLin;

public interface IF_USBSubType {

	public void preamble();
	
	public void identify();
	
	public void binIdentify();
	
	public void postamble();
	
}
