/*
 * Stand-in for the maker's hk.rennevik.javalib library, which no registry serves: only the members
 * that this program calls.
 */
package hk.rennevik.javalib;

import java.awt.Component;
import java.io.IOException;
import java.math.BigInteger;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CommonLib {

	public enum OSType {
		linux, mac, windows, other
	}

	public static OSType getOS() {
		String name = System.getProperty("os.name").toLowerCase();
		if (name.contains("linux")) {
			return OSType.linux;
		} else if (name.contains("mac")) {
			return OSType.mac;
		} else if (name.contains("windows")) {
			return OSType.windows;
		}
		return OSType.other;
	}

	/**
	 * Runs the command, split at spaces, and returns what it printed on standard output.
	 */
	public static String runCommand(String command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command.split(" +")).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/**
	 * "0x…" is read as an unsigned 64-bit hex number, anything else as a decimal number.
	 */
	public static long string2long(String s) {
		return s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
	}

	public static BigInteger string2BigInteger(String s) {
		return s.startsWith("0x") ? new BigInteger(s.substring(2), 16) : new BigInteger(s);
	}

	public static ImageIcon resizeImageToIcon(ImageIcon icon, int width, int height, int hints) {
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, hints));
	}

	public static void autoResizeColumn(JTable table) {
		autoResizeColumn(table, false);
	}

	public static void autoResizeColumnWithHeader(JTable table) {
		autoResizeColumn(table, true);
	}

	/**
	 * Sets each column's width to the widest of its rendered cells, and of its header when
	 * withHeader is set.
	 */
	private static void autoResizeColumn(JTable table, boolean withHeader) {
		for (int column = 0; column < table.getColumnCount(); column++) {
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			int width = 15;
			if (withHeader) {
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer() == null ? table.getTableHeader().getDefaultRenderer() : tableColumn.getHeaderRenderer();
				Component c = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
				width = Math.max(width, c.getPreferredSize().width);
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
				width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
			}
			tableColumn.setPreferredWidth(width + 4);
		}
	}

	public static void scrollTableToVisible(JTable table, int row, int column) {
		table.scrollRectToVisible(table.getCellRect(row, column, true));
	}
}
