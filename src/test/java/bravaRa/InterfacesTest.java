package bravaRa;

import static bravaRa.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import TelroLor.CommonConnectionTVEntry;
import TelroLor.ConnectionOptions;

import ctModel.RunTestState;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Jobs: one row per tester with every interface kind; each kind connects and runs a test. */
class InterfacesTest {

	static final String LINK = "/dev/ttyUSB9";

	@Test
	void everyInterfaceKindConnectsAndRunsATest() throws Exception {
		standin("--telnet-port", "0", "--rest-port", "0", "--serial-link", LINK);
		start(null);
		for (ConnectionOptions kind : List.of(ConnectionOptions.REST, ConnectionOptions.TELNET, ConnectionOptions.SERIAL)) {
			// The dialog opened by start serves the first pass; later passes reopen it after the
			// previous connection.
			if (kind != ConnectionOptions.REST) menu("File", "Open Device");
			Stage dialog = window("Select Acme Device");
			TableView<CommonConnectionTVEntry> table = node(dialog, "tvDeviceView");
			waitFor(() -> { try { return fx(() -> table.getItems().size() == 1 && options(table).size() == 4); } catch (Exception e) { return false; } },
					"one row with four connections");
			assertEquals(List.of("TCP", "REST", "Telnet", "Serial"), fx(() -> options(table)), "in priority order");
			assertEquals("TCP", fx(() -> table.getItems().get(0).getConnection()));
			// Commits the kind into the connection column, index 2, of row 0 by calling its
			// edit-commit handler directly, as a cell edit would.
			fxRun(() -> {
				table.getSelectionModel().select(0);
				TableColumn<CommonConnectionTVEntry, ConnectionOptions> column =
						(TableColumn<CommonConnectionTVEntry, ConnectionOptions>) table.getColumns().get(2);
				column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, column),
						TableColumn.editCommitEvent(), kind));
			});
			act(labelled(dialog, "OK"));
			waitFor(() -> controller().ct_model != null && controller().ccsData.selectedInterface != null, "connected");
			assertEquals(kind.getCode(), controller().ccsData.selectedInterface.getInterfaceAsString());
			waitFor(() -> { try { return fx(() -> !BravaRa.getHolder().mainRoot.lookup("#tabAnchorPane").isDisabled()); } catch (Exception e) { return false; } }, "tabs");
			menu("Device", "Start Test");
			waitFor(() -> { try { return "RUNNING".equals(ask("RUN:TEST?")); } catch (Exception e) { return false; } }, "device test started");
			// Polls the model every 200 ms for up to 90 s; the assertion after the loop reports a
			// timeout.
			long end = System.currentTimeMillis() + 90000;
			while (controller().ct_model.getRunTestState() != RunTestState.PASS && System.currentTimeMillis() < end) Thread.sleep(200);
			assertEquals(RunTestState.PASS, controller().ct_model.getRunTestState(), kind + " test passes");
		}
		menu("File", "Exit");
		assertEnds();
	}

	/**
	 * Returns the display text of each connection option of the first row, in the order RowOptions
	 * gives.
	 */
	static List<String> options(TableView<CommonConnectionTVEntry> table) {
		return TelroLor.RowOptions.of(table.getItems().get(0)).stream().map(ConnectionOptions::getText).collect(Collectors.toList());
	}
}
