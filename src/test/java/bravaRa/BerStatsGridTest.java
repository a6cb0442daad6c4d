/*
 * Renders a CTUnit with two timed links, and bit errors set on link 1, through BerStatsGrid into a
 * VBox, then checks the text of the first three rows.
 */
package bravaRa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ctModel.CTUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** Rules of the BER grid: bits sent scaled to units, the rate or its upper bound, N/A with no bits. */
class BerStatsGridTest {

	@Test
	void berRowsFormatBitsAndRates() throws Exception {
		Platform.startup(() -> { });
		CTUnit unit = new CTUnit();
		unit.getModelState().Bert.listLinks.get(0).Time = 10;
		unit.getModelState().Bert.listLinks.get(1).Time = 10;
		unit.setBitErrors(1, 25);
		BerStatsGrid grid = new BerStatsGrid();
		VBox box = new VBox();
		grid.setParent(box);
		grid.setModel(unit);
		grid.run();
		TableView<BerRowEntry> table = (TableView<BerRowEntry>) box.getChildren().get(0);
		BerRowEntry a0 = table.getItems().get(0), a1 = table.getItems().get(1), a2 = table.getItems().get(2);
		assertEquals("  25.0 Gb", a0.getBitsSent());
		// With 25e9 bits sent and no errors, the bound is 1/25e9 = 4.0E-11; link 1's 25 errors
		// over the same 25e9 bits give 1.0E-9.
		assertEquals("< 4.0E-11", a0.getBER());
		assertEquals("1.0E-09", a1.getBER());
		assertEquals(25L, a1.getErrorsReceived());
		assertEquals("N/A", a2.getBER());
		assertEquals("   0.0 ", a2.getBitsSent());
		// The 1500 is scaled by 1000 to give 1.5 kb.
		assertEquals("   1.5 kb", grid.formatBitsSent(1500, 1));
	}
}
