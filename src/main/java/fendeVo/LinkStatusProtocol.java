/*
 * Lists protocol names. It is marked deprecated, and LinkStatus keeps Protocol as a plain string.
 */
package fendeVo;

@Deprecated
public enum LinkStatusProtocol {
	UNDEFINED,
	SAS,
	PCIE,
	ETH
}
