/*
 * Starts the app with a tester process that offers both TCP and a serial link, then kills that
 * process. It checks that the serial option leaves the row at once, and that the device leaves
 * only after Refresh.
 */
package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import TelroLor.CommonConnectionTVEntry;
import TelroLor.ConnectionOptions;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job: a stopped tester leaves the dialog: the serial port at once, Ethernet after Refresh. */
class DeviceRemovalTest {

	@Test
	void stoppedTesterIsRemoved() throws Exception {
		// The serial link gives the single device a second interface, so its row shows two
		// connection options.
		Process standin = standin("--serial-link", "/dev/ttyUSB9");
		long started = System.currentTimeMillis();
		start(null);
		Stage dialog = window("Select Acme Device");
		TableView<CommonConnectionTVEntry> table = node(dialog, "tvDeviceView");
		waitFor(() -> { try { return fx(() -> table.getItems().size() == 1
				&& TelroLor.RowOptions.of(table.getItems().get(0)).size() == 2); } catch (Exception e) { return false; } }, "TCP and serial");
		// Waiting for the process to exit ensures both its connections are gone before the first
		// check runs.
		standin.destroy();
		standin.waitFor();
		waitFor(() -> { try { return fx(() -> table.getItems().size() == 1
				&& TelroLor.RowOptions.of(table.getItems().get(0)).equals(List.of(ConnectionOptions.TCP))); } catch (Exception e) { return false; } },
				"the serial connection removed");
		// The device itself stays in the collection while its TCP interface remains.
		assertEquals(1, BravaRa.getDeviceCollection().getList().size());

		// Sleeps until 21 s after the start; for example, 5 s in it sleeps 16 s, and Math.max
		// makes it zero once 21 s have passed.
		Thread.sleep(Math.max(0, started + 21000 - System.currentTimeMillis()));
		act(node(dialog, "btnRefresh"));
		Thread.sleep(19000);
		waitFor(() -> { try { return fx(() -> table.getItems().isEmpty()); } catch (Exception e) { return false; } }, "the row removed");
		assertTrue(BravaRa.getDeviceCollection().getList().isEmpty(), "the device leaves the collection");
		act(labelled(dialog, "Cancel"));
		assertEnds();
	}
}
