/*
 * Expects the FPGA revision error dialog when the tester reports FPGA revision 0.50.
 */
package bravaRa;

import org.junit.jupiter.api.Test;

class FpgaRevisionTest {
	@Test
	void fpgaBelowTheMinimumIsRejected() throws Exception {
		FirmwareChecks.rejects("Incompatible FPGA Revision", "--fpga-rev", "0.50");
	}
}
