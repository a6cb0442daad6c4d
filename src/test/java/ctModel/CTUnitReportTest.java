/*
 * Tests that a CTUnit built entirely in code, with eye data, BER, link status and a passing run
 * state, drives the report builder. Text and PDF reports are written to temporary files and read
 * back for their content. The section list is checked against the sub-tests marked complete, and
 * the ASCII eye rendering and text table widths are checked on their own. The unit helper below
 * supplies the unit for most of these tests.
 */
package ctModel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import fendeVo.SubTest;
import fendeVo.SubTestResult;
import fendeVo.SubTestStatus;
import fendeVo.XmlResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Job: CTUnit, the virtual model built in code, feeds the text and PDF reports. */
class CTUnitReportTest {

	/**
	 * Each name passed becomes a sub-test marked COMPLETE and PASSED in the unit's current state,
	 * so the arguments decide which report sections the builder includes.
	 */
	static CTUnit unit(String... completed) {
		CTUnit unit = new CTUnit("Vendor X", "PART-9", "SN-1");
		unit.createEyeData(8, 8);
		unit.setAllBer(1e-12);
		unit.setAllEyePassing();
		// The state comes from populatedResponse so every element the reports read already holds
		// data; only TestStatus and the sub-test list are then changed.
		XmlResponse state = XmlResponse.populatedResponse(2, 8);
		state.TestStatus = RunTestState.PASS;
		for (String name : completed) {
			SubTest s = new SubTest();
			s.TestName = name;
			s.TestStatus = SubTestStatus.COMPLETE;
			s.TestResult = SubTestResult.PASSED;
			state.subTest.add(s);
		}
		unit.setCurrentState(state);
		for (int i = 0; i < 8; i++) unit.setLinkStatus(i, fendeVo.LinkStatusEnum.TRAINED);
		return unit;
	}

	@Test
	void textAndPdfReportsFromCTUnit() throws Exception {
		CTUnit unit = unit("EEPROM", "TRAINING", "EYE-SCAN");
		File dir = Files.createTempDirectory("ctunit").toFile();
		File txt = new File(dir, "r.txt");
		Report.createReport(ReportType.TEXT, unit).generateReport(txt);
		String text = Files.readString(txt.toPath());
		assertTrue(text.contains("| VendorName   | Vendor X"), text);
		assertTrue(text.contains("Eye Diagram A0") && text.contains("EEPROM A Raw Data"), text);

		File pdf = new File(dir, "r.pdf");
		Report.createReport(ReportType.PDF, unit).generateReport(pdf);
		// PDFBox's text stripper reads the PDF back, so the checks see the text as it was actually
		// laid out on the pages, not the report's model.
		try (PDDocument doc = PDDocument.load(pdf)) {
			String pdfText = new PDFTextStripper().getText(doc);
			assertTrue(pdfText.contains("EEPROM Contents") && pdfText.contains("PART-9"), pdfText);
			assertTrue(pdfText.contains("Eye Diagram B3"));
		}
	}

	@Test
	void eepromDumpBelowTheLongDecodeTableGoesOnANewPage() throws Exception {
		CTUnit unit = unit("EEPROM");
		// The variable is typed as HashMap but holds a LinkedHashMap, so the 25 fields keep
		// insertion order, Field0 to Field24, which lengthens EEPROM A's decode table.
		HashMap<String, String> fields = new LinkedHashMap<>();
		for (int i = 0; i < 25; i++) fields.put("Field" + i, "Value" + i);
		unit.eepromData[0].decode.setByName(fields);
		File pdf = Files.createTempFile("long", ".pdf").toFile();
		Report.createReport(ReportType.PDF, unit).generateReport(pdf);
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFTextStripper last = new PDFTextStripper();
			// Only text from page 4 onward is extracted, so finding EEPROM B Raw Data there shows
			// the dump was pushed to a later page.
			last.setStartPage(4);
			assertTrue(last.getText(doc).contains("EEPROM B Raw Data"), "the dump continues on the next page");
		}
	}

	@Test
	void sectionsFollowTheCompletedSubTests() {
		// With only EEPROM completed, the section list is exactly Summary, Test Steps and EEPROM
		// Contents, in that order.
		List<String> names = Report.createReport(ReportType.TEXT, unit("EEPROM")).getSections().stream().map(s -> s.sectionName).collect(Collectors.toList());
		assertEquals(List.of("Summary", "Test Steps", "EEPROM Contents"), names);
		List<String> all = Report.createReport(ReportType.TEXT, unit("TRAINING", "LINK-MAPPING", "EYE-HEIGHT", "EYE-SCAN")).getSections().stream()
				.map(s -> s.sectionName).collect(Collectors.toList());
		// containsAll checks presence, not order; Sideband Mapping is expected even though no
		// sub-test of that name is completed, so it comes along with one of the four given names.
		assertTrue(all.containsAll(List.of("Link Training", "Link Mapping", "Sideband Mapping", "Eye Height Measurements", "Eye Diagram A0")), all.toString());
		assertFalse(all.contains("EEPROM Contents"));
	}

	@Test
	void asciiEyeMapsEveryValueOntoItsScale() {
		EyeData eye = new EyeData(5, 1);
		// One row of five values spanning 0 to 65535; each value becomes one character after the
		// row label.
		eye.setEyeData(new int[][] {{0, 1, 32767, 65534, 65535}});
		// Traced against the expected string: 0 gives '.', 1 gives '0', 32767 gives '4', 65534
		// gives '9', and only 65535 gives '#', after the label 0 padded to three characters.
		assertEquals("  0 | .049#\n", eye.toString());
	}

	@Test
	void textTableWidensToTitleAndLongestValue() throws Exception {
		ArrayList<ReportProperty> rows = new ArrayList<>();
		rows.add(new ReportProperty("Key", "a longer value"));
		// The title "A very long section name here" is 29 characters, wider than "Key" (3) plus "a
		// longer value" (14), so the value column grows to 26 and the two widths sum to 29.
		assertArrayEquals(new int[] {3, 26}, new ReportSection("A very long section name here", "K", "V", rows).getWidth(),
				"the value column takes the title's extra width");

		File txt = Files.createTempFile("table", ".txt").toFile();
		Report.createReport(ReportType.TEXT, unit()).generateReport(txt);
		// Skips the first two lines of the file and keeps lines up to the first blank one, which
		// is the first table; its second line is the title row.
		List<String> table = Files.readAllLines(txt.toPath()).stream().skip(2).takeWhile(l -> !l.isEmpty())
				.collect(Collectors.toList());
		assertTrue(table.get(1).matches("\\|\\s+Summary\\s+\\|"), table.get(1));
		assertTrue(table.stream().allMatch(l -> l.length() == table.get(0).length()), "every line of a table is as wide");
		assertTrue(table.stream().anyMatch(l -> l.startsWith("| Vendor      | Vendor X  ")), table.toString());
	}
}
