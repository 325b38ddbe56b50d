/*
 * Lists the cells of one clicked row as table rows of name, QEMU value and simulator value. A row
 * is found by its position in the key set of data, so the row order is the HashMap's iteration
 * order. The renderer reads the same CellData through getCellData.
 */
package hk.rennevik.qemulogpanel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * The cells of the row clicked in the main table, one row per column: its name, the QEMU value and
 * the simulator's value.
 */
public class DiffTableModel extends AbstractTableModel {

	private static final String[] COLUMN_NAMES = { "Column", "Qemu", "Simulator" };
	public HashMap<String, CellData> data;

	String getName(int row) {
		// A new key list is built on each call, so row n means the same key only while data is not
		// replaced or changed.
		return new ArrayList<>(data.keySet()).get(row);
	}

	CellData getCellData(int row) {
		return data.get(getName(row));
	}

	@Override
	public int getRowCount() {
		// A null map gives an empty table, so the table can exist before any row is clicked.
		return data == null ? 0 : data.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		String name = getName(row);
		CellData cell = data.get(name);
		return column == 0 ? name : CellData.text(column == 1 ? cell.qemuValue : cell.simulatorValue);
	}
}
