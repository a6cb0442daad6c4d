package bravaRa;

import ctModel.MezzConnectorType;

// Class to hold a minimum firmware revision for a Mezzanine Type
public class MinimumFirmwareRev {
	/**
	 * Minimum firmware revision required for one mezzanine connector type, identified by part
	 * number.
	 */
	public String PartNumber;
	public float Revision;
	public MezzConnectorType MezzanineType;
}
