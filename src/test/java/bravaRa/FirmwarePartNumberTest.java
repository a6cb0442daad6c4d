/*
 * Expects the part number error dialog when the tester reports processor CT9999-FW.
 */
package bravaRa;

import org.junit.jupiter.api.Test;

class FirmwarePartNumberTest {
	@Test
	void unknownFirmwarePartNumberIsRejected() throws Exception {
		FirmwareChecks.rejects("Incompatible Firmware Part Number", "--processor", "CT9999-FW");
	}
}
