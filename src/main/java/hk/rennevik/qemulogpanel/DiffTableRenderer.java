/*
 * Paints every column of a diff row red when its CellData differs, and otherwise the table's
 * normal or selected background.
 */
package hk.rennevik.qemulogpanel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Marks the rows of the diff table whose QEMU and simulator values differ.
 */
public class DiffTableRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The view row is used as the model row and the model is cast to DiffTableModel, so the
		// table must use that model, unsorted.
		boolean differs = ((DiffTableModel) table.getModel()).getCellData(row).differs();
		setBackground(differs ? MyTableRenderer.DIFFERENT : isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
