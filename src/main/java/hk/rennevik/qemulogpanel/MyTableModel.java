/*
 * Loads one page of QEMU rows from an H2 database and pairs each cell with the simulator's value
 * from a JSON array or from a second H2 file. The pairs are served to the table as CellData.
 * loadQemuH2Database reads everything first, then swaps columnNames, allQemudata and data together
 * and fires a structure change, so the table never sees columns and rows from different loads.
 * Column 0, "MATCH", is a Boolean computed from the row's cells. json, rennevikH2, pageNo,
 * pageSize and showCCode must be set before a load to take effect.
 */
package hk.rennevik.qemulogpanel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the data table of a QEMU log's H2 database, each cell beside the simulator's value
 * from dump.json or from its H2 file. Column 0 is false where the row differs from the simulator.
 */
public class MyTableModel extends AbstractTableModel {

	public File database;
	/**
	 * The number of rows in the whole data table, not just on this page.
	 */
	public long count;
	/**
	 * Counts from 0; the page starts at row pageNo * pageSize.
	 */
	public int pageNo;
	public int pageSize = 10000;
	public boolean showCCode;
	public JSONArray json;
	public File rennevikH2;
	/**
	 * The raw rows of the page, keyed by column label, in the same order as data. They include
	 * CCODE even when that column is hidden.
	 */
	public ArrayList<HashMap<String, Object>> allQemudata = new ArrayList<>();
	public ArrayList<HashMap<String, CellData>> data = new ArrayList<>();
	ArrayList<String> columnNames = new ArrayList<>();

	/**
	 * Reads page pageNo, of pageSize rows in sequence order, then fires the change.
	 */
	public void loadQemuH2Database(File database) {
		this.database = database;
		ArrayList<String> names = new ArrayList<>();
		names.add("MATCH");
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(url(database), "sa", "")) {
			// Counts the whole table before paging, so count does not depend on pageNo.
			ResultSet rs = conn.createStatement().executeQuery("select count(*) from data");
			rs.next();
			count = rs.getLong(1);
			PreparedStatement stmt = conn.prepareStatement("select * from data order by sequence limit ? offset ?");
			stmt.setInt(1, pageSize);
			// The cast to long comes before the multiply so that a large page number cannot
			// overflow int. For example, page 2 of 1000 rows skips 2000 rows.
			stmt.setLong(2, (long) pageNo * pageSize);
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			for (int x = 1; x <= meta.getColumnCount(); x++) {
				// CCODE is left out of the column names unless showCCode is set, but each row
				// below still keeps every column.
				if (showCCode || !meta.getColumnLabel(x).equals("CCODE")) {
					names.add(meta.getColumnLabel(x));
				}
			}
			while (rs.next()) {
				LinkedHashMap<String, Object> row = new LinkedHashMap<>();
				for (int x = 1; x <= meta.getColumnCount(); x++) {
					row.put(meta.getColumnLabel(x), rs.getObject(x));
				}
				rows.add(row);
			}
		} catch (SQLException ex) {
			Logger.getLogger(MyTableModel.class.getName()).log(Level.SEVERE, null, ex);
			// On failure the earlier columns and rows stay as they were and no change is fired.
			return;
		}
		HashMap<Long, HashMap<String, Object>> simulator = loadSimulatorData(rows);
		ArrayList<HashMap<String, CellData>> cells = new ArrayList<>();
		for (HashMap<String, Object> row : rows) {
			// A row with no simulator record gets an empty map, so its cells have null simulator
			// values and never differ. The cast expects SEQUENCE to come back as a Long, as a
			// bigint column does.
			HashMap<String, Object> simulatorRow = simulator.getOrDefault((Long) row.get("SEQUENCE"), new HashMap<>());
			LinkedHashMap<String, CellData> rowCells = new LinkedHashMap<>();
			// Starts after MATCH at index 0, which is computed from the cells and not stored.
			for (String name : names.subList(1, names.size())) {
				rowCells.put(name, new CellData(row.get(name), simulatorRow.get(name)));
			}
			cells.add(rowCells);
		}
		columnNames = names;
		allQemudata = rows;
		data = cells;
		// A structure change rather than a data change, because the set of columns can change, for
		// example when showCCode flips.
		fireTableStructureChanged();
	}

	/**
	 * The simulator's values for the page's rows, by sequence and by upper-case column name: from
	 * dump.json, whose record n is sequence n, or from the data table of the simulator's H2 file.
	 */
	private HashMap<Long, HashMap<String, Object>> loadSimulatorData(ArrayList<HashMap<String, Object>> rows) {
		HashMap<Long, HashMap<String, Object>> simulator = new HashMap<>();
		// Record n of the array is taken as sequence n; a sequence at or past the end of the array
		// gets no entry.
		if (json != null) {
			for (HashMap<String, Object> row : rows) {
				long sequence = (Long) row.get("SEQUENCE");
				if (sequence < json.length()) {
					JSONObject record = json.getJSONObject((int) sequence);
					HashMap<String, Object> values = new HashMap<>();
					for (String key : record.keySet()) {
						// For example, "X10/A0" and "x10_a0" both become "X10_A0", which matches
						// the QEMU database's column labels.
						values.put(key.replace('/', '_').toUpperCase(), record.get(key));
					}
					simulator.put(sequence, values);
				}
			}
		}
		// The BETWEEN bounds come from the first and last rows. Those are the smallest and largest
		// sequences only because the page was read ordered by sequence.
		if (rennevikH2 != null && !rows.isEmpty()) {
			try (Connection conn = DriverManager.getConnection(url(rennevikH2), "sa", "")) {
				PreparedStatement stmt = conn.prepareStatement("select * from data where sequence between ? and ?");
				stmt.setLong(1, (Long) rows.get(0).get("SEQUENCE"));
				stmt.setLong(2, (Long) rows.get(rows.size() - 1).get("SEQUENCE"));
				ResultSet rs = stmt.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					HashMap<String, Object> values = new HashMap<>();
					for (int x = 1; x <= meta.getColumnCount(); x++) {
						values.put(meta.getColumnLabel(x).toUpperCase(), rs.getObject(x));
					}
					values.remove("ID"); // the row's number in its own file, not the machine's state
					// An H2 record replaces any JSON record for the same sequence.
					simulator.put(rs.getLong("SEQUENCE"), values);
				}
			} catch (SQLException ex) {
				// The failure is only logged; the JSON values gathered so far are still returned.
				Logger.getLogger(MyTableModel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return simulator;
	}

	/**
	 * H2 URLs name the database without the .mv.db suffix.
	 */
	private static String url(File database) {
		// For example, "/tmp/viewer.mv.db" gives "jdbc:h2:/tmp/viewer".
		return "jdbc:h2:" + database.getAbsolutePath().replace(".mv.db", "");
	}

	public int getColumnIndex(String name) {
		// Returns -1 for a column that is not shown, such as CCODE while showCCode is off.
		return columnNames.indexOf(name);
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The Boolean class lets JTable draw MATCH with its check-box renderer.
		return column == 0 ? Boolean.class : Object.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column == 0) {
			// True when no cell differs, so a row with no simulator values counts as matching.
			return data.get(row).values().stream().noneMatch(CellData::differs);
		}
		return data.get(row).get(columnNames.get(column));
	}
}
