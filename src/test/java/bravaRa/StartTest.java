/*
 * Starts the program with no settings file while listening for its discovery message on the
 * loopback address. It then checks the files the program creates, the default log level, and the
 * device dialog with no rows. OK with nothing selected warns, About opens and closes, and Cancel
 * must end the program and stop every scanner thread.
 */
package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.logging.Level;

import ElsanoLogging.ElsanoLogger;
import TelroLor.CommonConnectionTVEntry;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job: start with no settings file; device dialog, OK with no row, About, Cancel ends the program. */
class StartTest {

	@Test
	void startOpensDeviceDialogAndCancelEndsTheProgram() throws Exception {
		// The socket is bound to loopback port 30303 before start, so the first locate request is
		// not missed; receive throws after 15 s if none comes.
		try (DatagramSocket locate = new DatagramSocket(30303, InetAddress.getByName("127.0.0.1"))) {
			locate.setSoTimeout(15000);
			start(null);
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			locate.receive(p);
			assertTrue(p.getLength() > 10, "discovery sends its locate request to the loopback address");
		}
		assertTrue(Files.isDirectory(appData().resolve("reports")));
		assertTrue(Files.exists(appData().resolve("CableTestStudio0.log")));
		assertFalse(Files.exists(appData().resolve("CableTester.properties.xml")), "written on the first change only");
		assertEquals(Level.WARNING, ElsanoLogger.getBaselogger().getLevel(), "saved level applied by main");

		Stage dialog = window("Select Acme Device");
		assertFalse(fx(() -> BravaRa.getHolder().mainStage.isShowing()), "main window hidden");
		TableView<CommonConnectionTVEntry> table = node(dialog, "tvDeviceView");
		assertEquals("Scanning for devices", fx(() -> ((Label) table.getPlaceholder()).getText()));
		assertTrue(fx(() -> table.getItems().isEmpty()));
		act(labelled(dialog, "OK"));
		Stage warning = window("Unable to open interface");
		act(labelled(warning, "OK"));
		act(labelled(dialog, "About"));
		Stage about = window("About Cable Test Studio");
		act(labelled(about, "OK"));
		waitFor(() -> { try { return noWindow("About"); } catch (Exception e) { return false; } }, "About closed");

		act(labelled(dialog, "Cancel"));
		assertEnds();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Short-circuiting means waitDead runs only for a live scanner, giving it up to 5 s to
			// end before it counts as still running.
			assertFalse(t.getName().endsWith("Scanner") && t.isAlive() && waitDead(t), "scanner " + t.getName() + " stopped");
		}
	}

	/**
	 * Returns true when the thread outlives a 5 s join.
	 */
	private static boolean waitDead(Thread t) throws InterruptedException {
		t.join(5000);
		return t.isAlive();
	}
}
