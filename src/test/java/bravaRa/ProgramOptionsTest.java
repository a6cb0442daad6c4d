/*
 * Starts the program with the virtual tester enabled and no device connected, then opens Program
 * Options twice. The first time, a change is cancelled and the settings file must stay byte for
 * byte as before. The second time, a report directory and several options are set and saved. The
 * saved XML is read back with JAXB, the new log level is checked on the logger and in the log
 * file, and closing the main window must end the program.
 */
package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import ElsanoLogging.ElsanoLogger;
import SaveState.EnumAutoSaveEvent;
import SaveState.EnumAutoSaveReport;
import SaveState.XmlSaveState;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

/** Jobs: start with the virtual tester enabled; Program Options saved or cancelled; closing the main window
 * ends the program. */
class ProgramOptionsTest {

	@Test
	void virtualStartProgramOptionsAndExit() throws Exception {
		startVirtual();
		assertTrue(fx(() -> BravaRa.getHolder().mainStage.isShowing()));
		assertNotNull(menuItem("Device", "Connect Virtual Test Device"));
		// The virtual option adds the connect menu item, but the tabs stay disabled until a device
		// connects.
		assertTrue(fx(() -> ((AnchorPane) BravaRa.getHolder().mainRoot.lookup("#tabAnchorPane")).isDisabled()));

		Path settings = appData().resolve("CableTester.properties.xml");
		String before = Files.readString(settings);
		menu("File", "Program Options");
		Stage options = window("Program Options");
		fxRun(() -> ((RadioButton) labelled(options, EnumAutoSaveEvent.NONE.getDesc())).setSelected(true));
		act(labelled(options, "Cancel"));
		waitFor(() -> { try { return noWindow("Program Options"); } catch (Exception e) { return false; } }, "closed");
		assertEquals(before, Files.readString(settings), "Cancel changes nothing");

		menu("File", "Program Options");
		Stage again = window("Program Options");
		Path reportDir = Files.createTempDirectory("report-dir");
		act(labelled(again, "Set report directory"));
		saveAs("Choose report directory", reportDir);
		waitFor(() -> { try { return labelled(again, reportDir.toString()) != null; } catch (Throwable e) { return false; } }, "directory shown");
		// Opening the chooser again and cancelling must keep the directory already chosen, which
		// the saved ReportDirectory confirms.
		act(labelled(again, "Set report directory"));
		cancelFileDialog("Choose report directory");
		fxRun(() -> {
			((RadioButton) labelled(again, EnumAutoSaveEvent.ANYTEST.getDesc())).setSelected(true);
			((RadioButton) labelled(again, EnumAutoSaveReport.BOTH.getDesc())).setSelected(true);
			((CheckBox) labelled(again, "Enable Cursor View")).setSelected(true);
			((ChoiceBox<String>) again.getScene().getRoot().lookup(".choice-box")).setValue("FINE");
		});
		act(labelled(again, "Save Changes"));
		waitFor(() -> { try { return noWindow("Program Options"); } catch (Exception e) { return false; } }, "closed");

		XmlSaveState saved = JAXB.unmarshal(settings.toFile(), XmlSaveState.class);
		assertEquals(EnumAutoSaveEvent.ANYTEST, saved.AutoSaveEvent);
		assertEquals(EnumAutoSaveReport.BOTH, saved.AutoSaveReport);
		assertTrue(saved.EnableCursorView);
		assertEquals("FINE", saved.LoggingLevel);
		assertEquals(reportDir.toFile(), saved.ReportDirectory);
		assertEquals(Level.FINE, ElsanoLogger.getBaselogger().getLevel());
		// Writing a FINE line through the default logger and finding it in the log file shows the
		// level reaches the file output, not only the logger.
		ElsanoLogging.ElsanoLoggerInterface.logToDefault("ProgramOptionsTest", Level.FINE, "fine-level line");
		assertTrue(Files.readString(appData().resolve("CableTestStudio0.log")).contains("fine-level line"),
				"the new level governs the log file");

		// Closing the main window, rather than choosing Exit, must also end the program.
		fxLater(() -> BravaRa.getHolder().mainStage.close());
		assertEnds();
	}
}
