/*
 * Expects the firmware revision error dialog when the tester reports processor revision 0.90.
 */
package bravaRa;

import org.junit.jupiter.api.Test;

class FirmwareRevisionTest {
	@Test
	void firmwareBelowItsMinimumIsRejected() throws Exception {
		FirmwareChecks.rejects("Incompatible Firmware Revision", "--processor-rev", "0.90");
	}
}
