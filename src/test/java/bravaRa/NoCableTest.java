package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import ctModel.RunTestState;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job: Start Test with no cable warns; Force Device Present lets the test run. */
class NoCableTest {

	@Test
	void noCableWarnsAndForcePresentRunsTheTest() throws Exception {
		standin("--no-cable");
		start(null);
		openFirstDevice();
		waitFor(() -> controller().ct_model != null, "connected");
		menu("Device", "Start Test");
		Stage warning = window("Warning");
		assertTrue(fx(() -> ((DialogPane) warning.getScene().getRoot()).getContentText()).startsWith("No cable detected"));
		act(labelled(warning, "OK"));
		// IDLE comes from the device itself, so it shows no test was started after the warning.
		assertEquals("IDLE", ask("RUN:TEST?"), "no test started");

		CheckMenuItem force = (CheckMenuItem) menuItem("Device", "Force Device Present");
		// Firing the check item toggles it on; a second fire would clear it.
		fxRun(force::fire);
		assertTrue(fx(force::isSelected));
		menu("Device", "Start Test");
		waitFor(() -> controller().ct_model.getRunTestState() == RunTestState.PASS, "the forced test passes");
		menu("File", "Exit");
		assertEnds();
	}
}
