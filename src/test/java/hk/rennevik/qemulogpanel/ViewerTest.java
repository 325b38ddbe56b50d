/*
 * Builds viewer.mv.db once and drives QemuLogPanel's table controls against it: paging, going to a
 * row, searching, change and error navigation, column options and the diff table. Tests read
 * positions back through the model's allQemudata, so a row's sequence shows which page and row are
 * current. Rows are stored in descending sequence, so any result that comes out in sequence order
 * shows the model's sorting.
 */
package hk.rennevik.qemulogpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The table side of the panel on a database of 2,500 records, stored out of sequence order: X10_A0
 * is sequence / 100 and CODE is "ecall" at 1,500 and missing at 5.
 */
class ViewerTest {

	/**
	 * H2 adds .mv.db to the name in the URL jdbc:h2:./viewer, so this is that file.
	 */
	static final File DB = new File("viewer.mv.db");

	@BeforeAll
	static void createDatabase() throws Exception {
		// The old file is deleted so that each run starts from a fresh table.
		DB.delete();
		try (Connection conn = DriverManager.getConnection("jdbc:h2:./viewer", "sa", "")) {
			conn.createStatement().execute("create table data(id int auto_increment primary key, sequence bigint, pc varchar(20), x10_a0 varchar(20), code varchar(200), cCode varchar(100))");
			PreparedStatement stmt = conn.prepareStatement("insert into data values (default, ?, ?, ?, ?, ?)");
			// Inserted from 2499 down to 0, so the ids run opposite to the sequence.
			for (long sequence = 2499; sequence >= 0; sequence--) {
				stmt.setLong(1, sequence);
				stmt.setString(2, String.format("0x%016x", 0x80000000L + 4 * sequence));
				// Changes every 100 records: sequences 0 to 99 hold 0, 950 holds 9 and 1000 holds
				// 10.
				stmt.setString(3, String.format("0x%016x", sequence / 100));
				stmt.setString(4, sequence == 5 ? null : sequence == 1500 ? "0x0000000080001770:  00000073  ecall" : "0x0000000080000004:  00000013  nop");
				stmt.setString(5, "line " + sequence);
				stmt.addBatch();
			}
			stmt.executeBatch();
		}
	}

	static QemuLogPanel panel() throws Exception {
		QemuLogPanel[] panel = new QemuLogPanel[1];
		Gui.onEdt(() -> {
			panel[0] = new QemuLogPanel();
			// Built and connected on the event thread. The default page of 10,000 rows holds all
			// 2,500 records.
			QemuLogPanel.connect(DB, panel[0].jTable1);
		});
		return panel[0];
	}

	static void click(QemuLogPanel panel, String button) throws Exception {
		AbstractButton b = Gui.field(panel, button);
		Gui.onEdt(b::doClick);
	}

	static long sequence(QemuLogPanel panel, int row) {
		// SEQUENCE is a bigint, which H2 returns as a Long.
		return (Long) Gui.model(panel).allQemudata.get(row).get("SEQUENCE");
	}

	static void pageSize(QemuLogPanel panel, String size) throws Exception {
		JComboBox<String> box = Gui.field(panel, "pageSizeComboBox");
		// The assertions after this expect the table to be reloaded with the new page size.
		Gui.onEdt(() -> box.setSelectedItem(size));
	}

	static int column(QemuLogPanel panel, String name) {
		return Gui.model(panel).getColumnIndex(name);
	}

	@Test
	void opensDatabaseFromTheCommandLineAndTheButton() throws Exception {
		MainFrame.main(new String[] { "-g", "-d", DB.getPath() });
		QemuLogPanel panel = Gui.lastFrame().qemuLogPanel;
		// The command line and the button are expected to show the count in different formats.
		assertEquals("2,500 records,", panel.noOfRecordLabel.getText());
		assertEquals(2500, panel.jTable1.getRowCount());
		// One page holds all the records, so row n is sequence n.
		assertEquals(1234, sequence(panel, 1234));

		Gui.choose(DB);
		click(panel, "connectQemuButton");
		assertEquals("2500 records", panel.noOfRecordLabel.getText());
		Gui.lastFrame().dispose();
	}

	@Test
	void pagesThroughTheRecords() throws Exception {
		QemuLogPanel panel = panel();
		pageSize(panel, "1000");
		assertEquals(1000, panel.jTable1.getRowCount());
		click(panel, "nextPageButton");
		assertEquals(1000, sequence(panel, 0));
		Gui.enter(panel, "pageNoTextField", "3");
		// Page 3 of 1000 holds sequences 2000 to 2499, which is 500 rows, so typed page numbers
		// count from 1.
		assertEquals(500, panel.jTable1.getRowCount());
		assertEquals(2000, sequence(panel, 0));
		click(panel, "prevPageButton");
		assertEquals(1000, sequence(panel, 0));
	}

	/**
	 * Row numbers count from 0 over all pages; 2,000 is the first row of page 3.
	 */
	@Test
	void rowNoGoesToThePageThatHoldsTheRow() throws Exception {
		QemuLogPanel panel = panel();
		pageSize(panel, "1000");
		Gui.enter(panel, "pageNoTextField", "3");
		// Sequence 1500 is on page 2, so the panel has to change page before it selects the row.
		// Entering 2000 then brings it back to the first row of page 3.
		Gui.enter(panel, "rowNoTextField", "1500");
		assertEquals(1500, sequence(panel, panel.jTable1.getSelectedRow()));
		Gui.enter(panel, "rowNoTextField", "2000");
		assertEquals(2000, sequence(panel, panel.jTable1.getSelectedRow()));
	}

	@Test
	void searchFindsTheNextCodeWithTheText() throws Exception {
		QemuLogPanel panel = panel();
		Gui.enter(panel, "searchTextField", "ecall");
		// One page holds everything, so the selected row index is 1500, the only ecall.
		assertEquals(1500, panel.jTable1.getSelectedRow());
	}

	@Test
	void nextChangeGoesToTheNextOtherValueOnItsPage() throws Exception {
		QemuLogPanel panel = panel();
		pageSize(panel, "1000");
		// X10_A0 is 9 from sequence 900 to 999, so the next different value is 10 at sequence
		// 1000. With 1000 rows per page, that is the first row of page 2.
		Gui.onEdt(() -> panel.jTable1.changeSelection(950, column(panel, "X10_A0"), false, false));
		click(panel, "nextChangeButton");
		assertEquals(1000, sequence(panel, panel.jTable1.getSelectedRow()));
	}

	@Test
	void columnsFollowCCodeDimUnchangeAndAutoWidth() throws Exception {
		QemuLogPanel panel = panel();
		// CCODE is hidden by default, so its index is -1.
		assertEquals(-1, column(panel, "CCODE"));
		click(panel, "cCodeCheckBox");
		assertTrue(column(panel, "CCODE") > 0);
		click(panel, "cCodeCheckBox");
		assertEquals(-1, column(panel, "CCODE"));

		click(panel, "dimUnchangeCheckBox");
		JTable table = panel.jTable1;
		int a0 = column(panel, "X10_A0");
		// Rows 0 and 1 both hold 0 in X10_A0, so row 1 is grey. Row 100 holds 1 after row 99's 0,
		// so it is not.
		assertEquals(Color.LIGHT_GRAY, table.prepareRenderer(table.getCellRenderer(1, a0), 1, a0).getForeground());
		assertNotEquals(Color.LIGHT_GRAY, table.prepareRenderer(table.getCellRenderer(100, a0), 100, a0).getForeground());

		int code = column(panel, "CODE");
		// The column is narrowed first, so autoWidth must widen it to at least the width of row
		// 0's text.
		table.getColumnModel().getColumn(code).setPreferredWidth(5);
		click(panel, "autoWidthButton");
		assertTrue(table.getColumnModel().getColumn(code).getPreferredWidth() >= table.prepareRenderer(table.getCellRenderer(0, code), 0, code).getPreferredSize().width);
	}

	/**
	 * The dump differs at record 42 and the simulator's H2 file, numbered on its own, at record 77.
	 */
	@Test
	void nextErrorStopsWhereDumpJsonOrTheSimulatorsH2Differs() throws Exception {
		JSONArray json = new JSONArray();
		for (long sequence = 0; sequence < 100; sequence++) {
			// Only record 42 differs. The others give "0x0", which equals QEMU's 0 for every
			// sequence below 100, and pc is a number equal to QEMU's pc text.
			json.put(new JSONObject().put("pc", 0x80000000L + 4 * sequence).put("x10_a0", sequence == 42 ? "0xdeadbeef" : String.format("0x%x", sequence / 100)));
		}
		Files.writeString(new File("dump.json").toPath(), json.toString());
		// A copy of the viewer database is changed in place. The ids move by 10000 to show that ID
		// is ignored, and pc at 77 becomes '0x0' as the one difference.
		Files.copy(DB.toPath(), new File("simulator.mv.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (Connection conn = DriverManager.getConnection("jdbc:h2:./simulator", "sa", "")) {
			conn.createStatement().execute("update data set id = id + 10000, pc = case when sequence = 77 then '0x0' else pc end");
		}

		// The same check runs once with -j and once with --h2, each in a new frame.
		for (String[] simulator : new String[][] { { "-j", "dump.json" }, { "--h2", "simulator.mv.db" } }) {
			MainFrame.main(new String[] { "-g", "-d", DB.getPath(), simulator[0], simulator[1] });
			QemuLogPanel panel = Gui.lastFrame().qemuLogPanel;
			click(panel, "nextErrorButton");
			// One page holds all the records, so the selected row is the sequence of the first
			// difference.
			assertEquals(simulator[0].equals("-j") ? 42 : 77, panel.jTable1.getSelectedRow());
			Gui.lastFrame().dispose();
		}
	}

	@Test
	void clickedRowShowsItsDifferencesFromOpenDumpJson() throws Exception {
		// The first record uses "X10/A0" with a string and the second uses "x10_a0" with a number.
		// Together they test key normalisation and Integer values.
		Files.writeString(new File("dump.json").toPath(), "[{\"X10/A0\": \"0x0\"}, {\"x10_a0\": 7}]");
		QemuLogPanel panel = panel();
		Gui.choose(new File("dump.json"));
		click(panel, "openDumpJsonButton");
		Gui.onEdt(() -> {
			panel.jTable1.setRowSelectionInterval(1, 1);
			// A single click at (5, 5) is dispatched straight to the table after row 1 is
			// selected.
			panel.jTable1.dispatchEvent(new MouseEvent(panel.jTable1, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		});
		JTable diffTable = Gui.field(panel, "diffTable");
		DiffTableModel diff = (DiffTableModel) diffTable.getModel();
		int row = 0;
		// Diff rows follow HashMap order, so the test searches for the X10_A0 row.
		while (!diff.getValueAt(row, 0).equals("X10_A0")) {
			row++;
		}
		assertEquals("0x0000000000000000", diff.getValueAt(row, 1));
		// 7 stays an Integer and prints as "7"; only QEMU's hex text is padded.
		assertEquals("7", diff.getValueAt(row, 2));
		// 7 against 0 differs, so the row is red.
		assertEquals(MyTableRenderer.DIFFERENT, diffTable.prepareRenderer(diffTable.getCellRenderer(row, 1), row, 1).getBackground());
		// Record 0's "0x0" matches, so MATCH is true there; record 1's 7 does not match.
		assertEquals(true, panel.jTable1.getValueAt(0, 0));
		assertEquals(false, panel.jTable1.getValueAt(1, 0));
	}
}
