package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import ctModel.CableTesterModel;
import ctModel.RunTestState;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of a physical tester (the stand-in, over Ethernet TCP), in order, on one program. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhysicalTesterTest {

	static Parent main;

	@BeforeAll
	static void startStandinAndProgram() throws Exception {
		standin();
		start("<EnableCursorView>true</EnableCursorView>");
		main = BravaRa.getHolder().mainRoot;
	}

	/**
	 * Looks up a node by id on the FX thread; the cast is unchecked, so a wrong type fails only
	 * where the result is used.
	 */
	static <T extends Node> T mainNode(String id) throws Exception {
		return fx(() -> (T) main.lookup("#" + id));
	}

	/**
	 * Reads the controller's current model, which a reconnect replaces with a new instance.
	 */
	static CableTesterModel model() {
		return controller().ct_model;
	}

	/**
	 * Evaluates the condition on the FX thread, and any exception in it counts as not yet met.
	 */
	static void waitMain(java.util.concurrent.Callable<Boolean> c, String what) throws InterruptedException {
		waitFor(() -> { try { return fx(c); } catch (Exception e) { return false; } }, what);
	}

	@Test
	@Order(1)
	void deviceDialogListsTheStandinAndConnects() throws Exception {
		// The dialog opened by start is still up, so this test must run first.
		Stage dialog = window("Select Acme Device");
		TableView<TelroLor.CommonConnectionTVEntry> table = node(dialog, "tvDeviceView");
		waitMain(() -> table.getItems().size() == 1, "the stand-in's row");
		assertEquals("QTL2250-01-042", fx(() -> table.getItems().get(0).getSerialNo()));
		assertEquals("Cable Tester 2250 (stand-in)", fx(() -> table.getItems().get(0).getDescription()));
		assertEquals("TCP", fx(() -> table.getItems().get(0).getConnection()));
		openFirstDevice();
		waitMain(() -> BravaRa.getHolder().mainStage.isShowing() && !main.lookup("#tabAnchorPane").isDisabled(), "connected");
		// The connected unit's serial number shows in the main title and in About.
		assertTrue(fx(() -> BravaRa.getHolder().mainStage.getTitle()).contains("QTL2250-01-042"));
		menu("Help", "About");
		Stage about = window("About Cable Tester");
		String text = fx(() -> ((DialogPane) about.getScene().getRoot()).getContentText());
		assertTrue(text.contains("Unit serial number: QTL2250-01-042") && text.contains("Firmware revision: 1.2")
				&& text.contains("FPGA revision: 1.1"), text);
		act(labelled(about, "OK"));
	}

	@Test
	@Order(3)
	void startTestRunsToPass() throws Exception {
		menu("Device", "Start Test");
		// Progress above 0.05 while still RUNNING shows the bar advances during the test, not only
		// when it finishes.
		waitMain(() -> ((javafx.scene.control.ProgressBar) main.lookup("#progressBar")).getProgress() > 0.05
				&& model().getRunTestState() == RunTestState.RUNNING, "progress while running");
		waitMain(() -> model().getRunTestState() == RunTestState.PASS, "the test passes");
		GridPane checkpoints = mainNode("testingCheckpointTableId");
		waitMain(() -> checkpoints.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == 2)
				.allMatch(n -> "PASSED".equals(((Text) n).getText())), "every checkpoint passed");
		assertEquals(6, fx(() -> checkpoints.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == 2).count()));
		// The icon is compared by identity with the PASS entry of the icon array, which is indexed
		// by the enum ordinal.
		waitMain(() -> ((ImageView) main.lookup("#statusIconImage")).getImage()
				== controller().statusIconSetter.icons[RunTestState.PASS.ordinal()], "pass icon");
		Node lanes = mainNode("laneStatusCanvas");
		// Green present and no red in the lane canvas snapshot marks every lane as trained.
		waitMain(() -> VirtualTesterTest.pixels(lanes, Color.GREEN) > 0 && VirtualTesterTest.pixels(lanes, Color.RED) == 0, "trained lanes");
	}

	@Test
	@Order(4)
	void viewsShowTheDevicesResults() throws Exception {
		assertEquals(4, model().getLaneMapping(0));
		assertEquals(0, model().getLaneMapping(4));
		assertEquals(fendeVo.SidebandStatus.DIRECT_CONNECT, model().getSidebandStatus().get("perst_a"));
		waitMain(() -> ((TextArea) main.lookup("#eepromTextArea")).getText().contains("VendorName     Standin Cables"), "EEPROM tab");
		assertTrue(fx(() -> ((TextArea) main.lookup("#eepromTextArea")).getText()).contains("0000 | 1100"));
		// Selects tab 3, which holds the eight eye diagram panes, before their pixels are counted.
		fxRun(() -> ((javafx.scene.control.TabPane) main.lookup(".tab-pane")).getSelectionModel().select(3));
		for (int i = 1; i <= 8; i++) {
			Pane pane = mainNode("eyeDiagramPane" + i);
			waitMain(() -> VirtualTesterTest.pixels(pane, Color.BLACK) > 0, "eye " + i);
		}
		assertNotNull(model().getEyeData(7));
		// The BER table has no id, so it is found by style class inside MainTabVBox.
		TableView<BerRowEntry> ber = fx(() -> (TableView<BerRowEntry>) ((Parent) main.lookup("#MainTabVBox")).lookup(".table-view"));
		assertEquals(List.of("Link", "Bits Sent", "Errors", "BER", "Pre", "Main", "Post"),
				fx(() -> ber.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList())));
		waitMain(() -> ber.getItems().get(1).getBitsSent().endsWith("Gb") && ber.getItems().get(1).getErrorsReceived() > 0
				&& ber.getItems().get(0).getPre() == 6 && ber.getItems().get(0).getPost() == 20, "BER rows and cursors");
		// Link names come from the device, here in lower case, unlike the virtual tester's A0 to
		// B3.
		assertEquals("a1", fx(() -> ber.getItems().get(1).getName()));
		assertEquals("Standin Cables", fx(() -> ((Text) main.lookup("#textCableVendor")).getText()));
		assertEquals("SC-QSFP28-1M", fx(() -> ((Text) main.lookup("#textModelNumber")).getText()));
		assertEquals("SN042A", fx(() -> ((Text) main.lookup("#textSerialNumber")).getText()));
	}

	@Test
	@Order(5)
	void deviceSettingsReachTheDevice() throws Exception {
		// The queries after these setters carry no wait, so each setting must already have reached
		// the device when setValue returns.
		fxRun(() -> ((ChoiceBox<String>) main.lookup("#testBerSelect")).setValue("1.0E-9"));
		fxRun(() -> ((ChoiceBox<String>) main.lookup("#eyeBerSelect")).setValue("1.0E-8"));
		fxRun(() -> ((ChoiceBox<String>) main.lookup("#bitRateSelect")).setValue("10.3g"));
		assertEquals("1.0E-9", ask("BERT:RATE?"));
		assertEquals("1.0E-8", ask("EYE:b3:RATE?"));
		assertEquals("10.3g", ask("LINK:SPEED?"));
		// After the speed change, the selector must read it back and a new test must pass again.
		waitMain(() -> "10.3g".equals(((ChoiceBox<String>) main.lookup("#bitRateSelect")).getValue())
				&& model().getRunTestState() == RunTestState.PASS, "speed read back, retest passed");

		menu("Device", "Device Options");
		Stage options = window("Device Options");
		// The auto-BERT box starts ticked, matching the device's ON; unticking it and then
		// pressing Cancel must leave the device ON.
		assertTrue(fx(() -> ((CheckBox) labelled(options, AutoOptions.optAutoBert.getDescription())).isSelected()));
		fxRun(() -> ((CheckBox) labelled(options, AutoOptions.optAutoBert.getDescription())).setSelected(false));
		act(labelled(options, "Cancel"));
		waitFor(() -> { try { return noWindow("Device Options"); } catch (Exception e) { return false; } }, "closed");
		assertEquals("ON", ask("AUTO:BERT:ENABLE?"), "a cancelled dialog changes nothing");
		menu("Device", "Device Options");
		Stage again = window("Device Options");
		fxRun(() -> ((CheckBox) labelled(again, AutoOptions.optAutoBert.getDescription())).setSelected(false));
		act(labelled(again, "OK"));
		waitFor(() -> { try { return "OFF".equals(ask("AUTO:BERT:ENABLE?")); } catch (Exception e) { return false; } }, "option set");

		CheckBox auto = mainNode("checkAutoTestEnable");
		// Automatic testing starts enabled; one fire clears the box and the device then reports
		// OFF.
		assertTrue(fx(auto::isSelected));
		fxRun(auto::fire);
		assertEquals("OFF", ask("AUTO:ENABLE?"));

		menu("Device", "Link Training Delay");
		Stage delay = window("Link Training Delay");
		assertEquals("256", fx(() -> ((TextField) delay.getScene().getRoot().lookup(".text-field")).getText()));
		// 70000 is 0x11170, so the delay spans two registers: 0x02BD gets the high part 0x0001 and
		// 0x02BC the low part 0x1170. The dialog started at 256.
		fxRun(() -> ((TextField) delay.getScene().getRoot().lookup(".text-field")).setText("70000"));
		act(labelled(delay, "OK"));
		waitFor(() -> { try { return "0x0001".equals(ask("REG:READ 0x02BD")); } catch (Exception e) { return false; } }, "delay written");
		assertEquals("0x1170", ask("REG:READ 0x02BC"));
	}

	@Test
	@Order(6)
	void commandTabSendsACommand() throws Exception {
		TextField command = mainNode("commandTextField");
		fxRun(() -> command.setText("*IDN?"));
		// Acting on the field sends the typed command, and the *IDN? reply with the unit's serial
		// number must appear in the output area.
		act(command);
		waitMain(() -> ((TextArea) main.lookup("#commandTextArea")).getText().contains("Serial#: QTL2250-01-042"), "reply shown");
	}

	@Test
	@Order(7)
	void cableDetailsReportsAndResultLog() throws Exception {
		Path reports = appData().resolve("reports");
		// Automatic reports land in a folder per cable vendor and model under the reports
		// directory.
		waitFor(() -> reports.resolve("Standin Cables").resolve("SC-QSFP28-1M").toFile().list() != null
				&& reports.resolve("Standin Cables").resolve("SC-QSFP28-1M").toFile().list().length > 0, "automatic report");
		assertTrue(Files.readString(reports.resolve("CableTesterLog.xml")).contains("<TestStatus>PASS</TestStatus>"));

		setCableDetail("VendorSerial", "SERIAL-EDITED", "Save Changes");
		waitMain(() -> "SERIAL-EDITED".equals(((Text) main.lookup("#textSerialNumber")).getText()), "edited serial shown");

		Path txt = Files.createTempDirectory("physical").resolve("device.txt");
		menu("File", "Generate Report");
		saveAs("Save Text Report", txt);
		waitFor(() -> txt.toFile().length() > 0, "text report");
		// The pause gives the writer time to finish after the file first has bytes, so the whole
		// report is read.
		Thread.sleep(300);
		String report = Files.readString(txt);
		assertTrue(report.contains("SERIAL-EDITED") && report.contains("Link Training") && report.contains("perst_a"), report);
	}

	@Test
	@Order(8)
	void reconnectDisconnectAndExitStopThePollingAndScanners() throws Exception {
		// The old model is kept so the wait can tell a new connection from the old one.
		CableTesterModel old = model();
		menu("File", "Open Device");
		openFirstDevice();
		waitMain(() -> model() != null && model() != old, "connected again");
		GridPane checkpoints = mainNode("testingCheckpointTableId");
		// 3 columns by 6 checkpoint rows make 18 children; a second table added on reconnect would
		// raise the count.
		assertEquals(3 * 6, fx(() -> checkpoints.getChildren().size()), "one checkpoint table");
		menu("Device", "Disconnect");
		waitMain(() -> main.lookup("#tabAnchorPane").isDisabled(), "disconnected");
		// Disconnect must end the thread named PhysicalModel, and after Exit every thread whose
		// name ends in Scanner must end too.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PhysicalModel") && t.isAlive()),
				"polling thread stopped");
		menu("File", "Exit");
		assertEnds();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("Scanner") && t.isAlive()),
				"scanners stopped");
	}
}
