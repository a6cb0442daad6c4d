/*
 * Shared body of the firmware tests. It starts a tester with the given options, opens the first
 * device and expects an error dialog with the given title. After OK, the main window must show
 * with no model and a disabled tab pane.
 */
package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

/** Job: a unit failing a firmware check gives its error dialog and stays disconnected. */
final class FirmwareChecks {

	static void rejects(String title, String... standinOptions) throws Exception {
		standin(standinOptions);
		start(null);
		openFirstDevice();
		Stage error = window(title);
		assertTrue(fx(() -> ((DialogPane) error.getScene().getRoot()).getContentText()).contains("Cable Test Studio has detected"));
		act(labelled(error, "OK"));
		waitFor(() -> { try { return fx(() -> BravaRa.getHolder().mainStage.isShowing()); } catch (Exception e) { return false; } }, "main window");
		// A null ct_model means the rejected device was never connected.
		assertNull(controller().ct_model);
		assertTrue(fx(() -> BravaRa.getHolder().mainRoot.lookup("#tabAnchorPane").isDisabled()));
		menu("File", "Exit");
		assertEnds();
	}
}
