/*
 * Tests that Identity parses a labelled identification reply ending in ">" into part numbers,
 * float revisions and a serial number, and that a two-line reply leaves strings empty and
 * revisions at zero.
 */
package ctModel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IdentityTest {

	@Test
	void sevenLabelledLinesGivePartsAndRevisions() {
		Identity id = new Identity(Arrays.asList("Family: Cable Tester", "Name: CT", "Part#: 2250",
				"Processor: CT2250-FW, 1.20", "Bootloader: BL1, 1.0", "FPGA 1: FP1, 1.50", "Serial#: QTL2250-01-007", ">"));
		assertEquals("CT2250-FW", id.processorPN);
		assertEquals(1.2f, id.processorRev);
		assertEquals(1.5f, id.fpgaRev);
		assertEquals("QTL2250-01-007", id.serialNo);

		Identity shortReply = new Identity(Arrays.asList("Family: x", ">"));
		assertEquals("", shortReply.processorPN);
		assertEquals(0f, shortReply.fpgaRev);
	}
}
