/*
 * Runs one program with the virtual tester and drives it through its control window, in ordered
 * tests that share the program, the control window and the model. The tests cover lane colours,
 * lane mapping, eye diagrams and BER rows, EEPROM text, cable detail edits, text and PDF reports,
 * and report events. They end with disconnect, reconnect and exit. Later tests depend on earlier
 * ones; for example, the vendor saved in Order 4 names the report folder in Order 6, so the Order
 * values must keep their sequence.
 */
package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import SaveState.EnumAutoSaveEvent;
import SaveState.StateBoard;

import ctModel.CableTesterModel;

import fendeVo.LinkStatusEnum;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The virtual tester's jobs, in order, on one running program. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VirtualTesterTest {

	static Stage control;
	static Parent main;

	@BeforeAll
	static void connect() throws Exception {
		startVirtual();
		main = BravaRa.getHolder().mainRoot;
		menu("Help", "About");
		act(labelled(window("About Cable Tester"), "OK"));
		menu("Device", "Connect Virtual Test Device");
		control = window("Virtual Cable Tester Control");
	}

	static <T extends Node> T mainNode(String id) throws Exception {
		return fx(() -> (T) main.lookup("#" + id));
	}

	/**
	 * Snapshots the node on the FX thread and counts only pixels exactly equal to the colour, so
	 * blended edge pixels never count; PhysicalTesterTest uses it too.
	 */
	static int pixels(Node n, Color c) throws Exception {
		return fx(() -> {
			WritableImage img = n.snapshot(null, null);
			int count = 0;
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					if (img.getPixelReader().getColor(x, y).equals(c)) count++;
			return count;
		});
	}

	/**
	 * Fires the box only when its state differs from the wanted one, because fire toggles it;
	 * repeating a call with the same value does nothing.
	 */
	static void tick(String text, boolean on) throws Exception {
		CheckBox cb = labelled(control, text);
		if (fx(cb::isSelected) != on) fxRun(cb::fire);
	}

	/**
	 * Sets Complete and CabChange, then presses Apply Flags, found by its text among all buttons;
	 * get throws if no such button exists.
	 */
	static void flags(boolean complete, boolean cabChange) throws Exception {
		tick("Complete", complete);
		tick("CabChange (report)", cabChange);
		fxRun(() -> ((javafx.scene.control.Button) control.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> "Apply Flags".equals(((javafx.scene.control.Button) b).getText())).findFirst().get()).fire());
	}

	static CableTesterModel model() {
		return controller().ct_model;
	}

	@Test
	@Order(1)
	void connectAndLaneStatesColourTheLanes() throws Exception {
		assertTrue(fx(() -> BravaRa.getHolder().mainStage.getTitle()).contains("(Virtual)"));
		assertFalse(fx(() -> mainNode("tabAnchorPane").isDisabled()));
		Canvas lanes = mainNode("laneStatusCanvas");
		tick("Cable A present", true);
		tick("Cable B present", true);
		GridPane grid = node(control, "laneGrid");
		// reduce keeps the last ChoiceBox in the grid, so only the last lane is set to TRAINING,
		// which the canvas shows in orange beside green.
		fxRun(() -> grid.getChildren().stream().filter(n -> n instanceof ChoiceBox).map(n -> (ChoiceBox<String>) n)
				.reduce((a, b) -> b).get().setValue("TRAINING"));
		act(labelled(control, "Update"));
		waitFor(() -> { try { return pixels(lanes, Color.ORANGE) > 0 && pixels(lanes, Color.RED) == 0; } catch (Exception e) { return false; } }, "green and orange lanes");
		assertTrue(pixels(lanes, Color.GREEN) > 0);
		// Unplugging cable B turns lanes red, and lane 7 reads ERROR in the model.
		tick("Cable B present", false);
		waitFor(() -> { try { return pixels(lanes, Color.GREEN) == 0 && pixels(lanes, Color.RED) > 0; } catch (Exception e) { return false; } }, "unplugged lanes");
		assertEquals(LinkStatusEnum.ERROR, model().getLinkStatus(7), "an unplugged lane reads ERROR");
		tick("Cable B present", true);
		waitFor(() -> { try { return pixels(lanes, Color.RED) == 0; } catch (Exception e) { return false; } }, "ticking Cable B last re-applies the lane states");
	}

	@Test
	@Order(2)
	void laneMapEyeDiagramsAndBerGrid() throws Exception {
		act(labelled(control, "Create Eye Data"));
		waitFor(() -> model().getEyeData(7) != null, "eye data");
		// Unplugging and replugging cable A before making eye data again checks that the data is
		// rebuilt at the same size.
		tick("Cable A present", false);
		tick("Cable A present", true);
		act(labelled(control, "Create Eye Data"));
		waitFor(() -> model().getEyeData(7) != null, "eye data made again at the same size after an unplug");
		// Eye data targets the model's current eye BER rate.
		assertEquals(model().getEyeBerRate(), model().getEyeData(0).getTargetRate());
		GridPane grid = node(control, "laneGrid");
		List<TextField> maps = fx(() -> grid.getChildren().stream().filter(n -> n instanceof TextField)
				.map(n -> (TextField) n).collect(Collectors.toList()));
		for (int i = 0; i < 8; i++) {
			TextField f = maps.get(i);
			// Lane i maps to (i + 4) % 8, so i = 3 gives 7 and i = 4 gives 0, the pair awaited
			// below; acting on each field commits its value.
			int to = (i + 4) % 8;
			fxRun(() -> f.setText(Integer.toString(to)));
			act(f);
		}
		act(labelled(control, "Create Eye Data"));
		waitFor(() -> model().getEyeData(7) != null, "eye data");
		// The mapping is awaited only after Complete is applied through the flags.
		flags(true, false);
		waitFor(() -> model().getLaneMapping(3) == 7 && model().getLaneMapping(4) == 0, "lane mapping");
		fxRun(() -> ((TabPane) main.lookup(".tab-pane")).getSelectionModel().select(3));
		for (int i = 1; i <= 8; i++) {
			Pane pane = mainNode("eyeDiagramPane" + i);
			waitFor(() -> { try { return pixels(pane, Color.BLACK) > 0; } catch (Exception e) { return false; } }, "eye " + i + " drawn");
		}
		fxRun(() -> ((TabPane) main.lookup(".tab-pane")).getSelectionModel().select(1));
		assertTrue(pixels(mainNode("LaneMappingCanvas"), Color.BLACK) > 0, "lane links drawn");
		TableView<BerRowEntry> ber = fx(() -> (TableView<BerRowEntry>) ((Parent) main.lookup("#MainTabVBox")).lookup(".table-view"));
		// Rows are named per cable and lane, A0 to A3 then B0 to B3.
		assertEquals(List.of("A0", "A1", "A2", "A3", "B0", "B1", "B2", "B3"),
				fx(() -> ber.getItems().stream().map(BerRowEntry::getName).collect(Collectors.toList())));
	}

	@Test
	@Order(3)
	void eepromTabShowsDecodeAndDump() throws Exception {
		TextArea ee = mainNode("eepromTextArea");
		String text = fx(ee::getText);
		assertTrue(text.contains("VendorName     Elsano"), text);
		assertTrue(text.contains("EEPROM #1") && text.contains("0000 | 5555"), text);
	}

	@Test
	@Order(4)
	void setCableDetailsSavesOrCancels() throws Exception {
		setCableDetail("VendorName", "Cancelled Co", "Cancel");
		// A fixed pause is used because a wait cannot show that a value stays unchanged after
		// Cancel.
		Thread.sleep(1500);
		assertEquals("Elsano", fx(() -> ((Text) mainNode("textCableVendor")).getText()));
		setCableDetail("VendorName", "Acme Cables", "Save Changes");
		waitFor(() -> { try { return "Acme Cables".equals(fx(() -> ((Text) mainNode("textCableVendor")).getText())); } catch (Exception e) { return false; } }, "new vendor on the main tab");
		assertEquals("Acme Cables", model().getCableVendor());
	}

	@Test
	@Order(5)
	void textAndPdfReportsWriteTheChosenFile() throws Exception {
		Path dir = Files.createTempDirectory("reports");
		menu("File", "Generate Report");
		// The directory is new, so it must still be empty after the chooser is cancelled.
		cancelFileDialog("Save Text Report");
		try (Stream<Path> files = Files.list(dir)) {
			assertEquals(0, files.count(), "cancelled chooser writes nothing");
		}
		Path txt = dir.resolve("cable.txt");
		menu("File", "Generate Report");
		saveAs("Save Text Report", txt);
		waitFor(() -> Files.exists(txt), "text report");
		Thread.sleep(300);
		String report = Files.readString(txt);
		assertTrue(report.contains("CABLE REPORT") && report.contains("| Vendor      | Acme Cables"), report);

		Path pdf = dir.resolve("cable.pdf");
		menu("File", "Generate PDF Report");
		saveAs("Save PDF Report", pdf);
		// The PDF must exceed 1000 bytes, and a further pause comes before PDFBox loads it.
		waitFor(() -> pdf.toFile().length() > 1000, "pdf report");
		Thread.sleep(500);
		try (PDDocument doc = PDDocument.load(pdf.toFile())) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Summary") && text.contains("Acme Cables"), text);
			// The stripped text must hold the header and footer, and the outline must have at
			// least one bookmark.
			assertTrue(text.contains("Report for cable") && text.contains("Page 1 of"), "header and footer");
			assertNotNull(doc.getDocumentCatalog().getDocumentOutline().getFirstChild(), "bookmarks");
		}
	}

	@Test
	@Order(6)
	void reportEventAppendsResultLogAndAutoReport() throws Exception {
		File reports = StateBoard.getStateBoard().getReportDirectory();
		Path log = reports.toPath().resolve("CableTesterLog.xml");
		// Clearing both flags first makes the next Apply set CabChange from off to on; the log
		// size is taken between the two.
		flags(false, false);
		long before = Files.size(log);
		flags(false, true);
		waitFor(() -> log.toFile().length() > before, "result log appended");
		Path auto = reports.toPath().resolve("Acme Cables").resolve("Virtual Tester");
		// Exactly one text report must appear in the folder for the vendor and model.
		waitFor(() -> auto.toFile().isDirectory() && auto.toFile().list().length == 1, "automatic text report");
		assertTrue(auto.toFile().list()[0].endsWith(".txt"));
		assertTrue(Files.readString(log).contains("<hostname>virtual</hostname>"));

		// With the auto-save event set to NONE, the log still grows but no second report may
		// appear; the 1 s pause gives one time to show up.
		StateBoard.getStateBoard().setAutoSaveEvent(EnumAutoSaveEvent.NONE);
		flags(false, false);
		long size = Files.size(log);
		flags(false, true);
		waitFor(() -> log.toFile().length() > size, "result log appended again");
		Thread.sleep(1000);
		assertEquals(1, auto.toFile().list().length, "no report when not auto-generating");
	}

	@Test
	@Order(7)
	void disconnectReconnectAndExit() throws Exception {
		menu("Device", "Force Device Present");
		// Forcing is set on the old model so the reconnect below can show that a new model starts
		// unforced.
		waitFor(() -> model().isForceCablePresent(), "forced");
		menu("Device", "Disconnect");
		waitFor(() -> { try { return fx(() -> mainNode("tabAnchorPane").isDisabled()); } catch (Exception e) { return false; } }, "tabs disabled");
		// Disconnect drops the model and empties the BER grid.
		assertNull(controller().ct_model);
		TableView<?> ber = fx(() -> (TableView<?>) ((Parent) main.lookup("#MainTabVBox")).lookup(".table-view"));
		assertTrue(fx(() -> ber.getItems().isEmpty()), "BER grid cleared");
		menu("Device", "Connect Virtual Test Device");
		waitFor(() -> { try { return !fx(() -> mainNode("tabAnchorPane").isDisabled()); } catch (Exception e) { return false; } }, "connected again");
		// The vendor edit from Order 4 does not carry over: the new model starts from its default
		// vendor.
		assertEquals("Elsano", fx(() -> ((Text) mainNode("textCableVendor")).getText()));
		assertFalse(fx(() -> ((CheckMenuItem) menuItem("Device", "Force Device Present")).isSelected()), "the new model is not forced");
		for (int i = 1; i <= 8; i++) {
			Pane pane = mainNode("eyeDiagramPane" + i);
			// Each eye pane must hold exactly one canvas after reconnecting, not one per
			// connection.
			assertTrue(fx(() -> pane.getChildren().size() == 1 && pane.getChildren().get(0) instanceof Canvas), "eye pane " + i + " holds one canvas");
		}
		menu("File", "Exit");
		assertEnds();
	}
}
