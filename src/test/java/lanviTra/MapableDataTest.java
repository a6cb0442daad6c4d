/*
 * Tests IDNInfo: each labelled line of an identification reply sets a field to the trimmed text
 * after its colon, and a label absent from the reply stays null. Merging into a shared details map
 * keeps the first value seen for each label and records a differing later value in a conflict
 * list, once per conflict.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapableDataTest {

	static final List<String> IDN = Arrays.asList("Family: Cable Tester", "Name: CT", "Part#: 2250",
			"Processor: CT2250-FW, 1.20", "Bootloader: BL1, 1.0", "FPGA 1: FP1, 1.50", "Serial#: 2250-01-007", ">");

	@Test
	void idnLinesParseAndMergeRecordingConflicts() {
		IDNInfo tcp = new IDNInfo(IDN);
		assertEquals("FP1, 1.50", tcp.getFpga_1(), "the text after the colon, trimmed");
		assertEquals("2250-01-007", tcp.getSerialNo());
		assertNull(tcp.getAlias());

		Map<String, String> details = new HashMap<>();
		List<String> conflicts = new ArrayList<>();
		tcp.mergeIdnInfo(details, conflicts);
		// A second reply with identical lines, as another interface would give, adds no conflict.
		new IDNInfo(IDN).mergeIdnInfo(details, conflicts);
		assertTrue(conflicts.isEmpty(), "the same values from a second interface agree");

		IDNInfo other = new IDNInfo(IDN);
		other.setFpga_1("FP1, 2.00");
		// FP1, 2.00 differs from the stored FP1, 1.50, so the map keeps the old value and one
		// conflict naming FPGA 1 is recorded.
		other.mergeIdnInfo(details, conflicts);
		assertEquals("FP1, 1.50", details.get("FPGA 1"), "the first value reported stays");
		assertEquals(1, conflicts.size());
		assertTrue(conflicts.get(0).contains("FPGA 1"));
		// Merging the same differing value again adds no second entry.
		other.mergeIdnInfo(details, conflicts);
		assertEquals(1, conflicts.size(), "a conflict is recorded once");
	}
}
