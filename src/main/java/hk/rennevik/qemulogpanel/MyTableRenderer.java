/*
 * Draws the main table's CellData cells as their QEMU text. A cell is red where it differs, and
 * its text is grey when dimUnchange is set and the value repeats the row above. Background and
 * foreground are both set on every call, because the same renderer component is reused for every
 * cell.
 */
package hk.rennevik.qemulogpanel;

import java.awt.Color;
import java.awt.Component;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a CellData's QEMU value, on red where it differs from the simulator. With dimUnchange, a
 * value equal to the one in the row above is drawn grey.
 */
public class MyTableRenderer extends DefaultTableCellRenderer {

	/**
	 * Also used by DiffTableRenderer, and checked by ViewerTest, so both tables show differences
	 * in one colour.
	 */
	static final Color DIFFERENT = new Color(255, 150, 150);
	public boolean dimUnchange;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		CellData cell = (CellData) value;
		// A null cell is shown as empty text.
		super.getTableCellRendererComponent(table, cell == null ? "" : CellData.text(cell.qemuValue), isSelected, hasFocus, row, column);
		// Compares with the row above in view order, through table.getValueAt. Objects.equals
		// compares BigIntegers by value, so 0 below 0 is dimmed and 1 below 0 is not. Row 0 is
		// never dimmed.
		boolean dim = dimUnchange && cell != null && row > 0 && table.getValueAt(row - 1, column) instanceof CellData
				&& Objects.equals(((CellData) table.getValueAt(row - 1, column)).qemuValue, cell.qemuValue);
		// Red takes precedence over the selection colour.
		setBackground(cell != null && cell.differs() ? DIFFERENT : isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(dim ? Color.LIGHT_GRAY : isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}
}
