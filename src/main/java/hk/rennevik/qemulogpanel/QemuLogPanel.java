/*
 * Provides a Swing panel that converts a QEMU execution trace into an H2 table and browses that
 * table one page at a time. The log is read as records of lines, each record ending at the line
 * that starts with " x28". Register names come from the first record and become columns, next to
 * columns for disassembly, memory access, interrupt and C-source fields; the C source for a pc
 * comes from a DWARF line-table map built by initKernelCodeCache. After converting, or after
 * picking an existing database file, connect installs a MyTableModel on jTable1. The toolbar
 * handlers then change that model's page, page size or options and reload it, and clicking a row
 * copies that row's cell map into the diff table.
 */
package hk.rennevik.qemulogpanel;

import hk.rennevik.dwarf.dwarf.CompileUnit;
import hk.rennevik.dwarf.dwarf.Dwarf;
import hk.rennevik.dwarf.dwarf.DwarfDebugLineHeader;
import hk.rennevik.dwarf.dwarf.DwarfLib;
import hk.rennevik.dwarf.dwarf.DwarfLine;
import hk.rennevik.javalib.CommonLib;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * The page number, page size, database file and display options live in the installed
 * MyTableModel, so every toolbar handler works on whatever model connect last installed.
 */
public class QemuLogPanel extends javax.swing.JPanel {

	/**
	 * Groups thousands for the console and progress messages; for example 1234567 formats as
	 * "1,234,567".
	 */
	public static DecimalFormat decimalFormatter = new DecimalFormat("#,###");
	/**
	 * Set by each of the three file choosers; the conversion thread started by Open reads this
	 * field when it runs, not a local copy.
	 */
	File file;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * initComponents must run first, because both renderers and the scaled logo are set on
	 * components it creates; the icon given to the label there is replaced here by a copy that
	 * CommonLib scales to 210 by 70.
	 */
	public QemuLogPanel() {
		initComponents();
		jTable1.setDefaultRenderer(Object.class, new MyTableRenderer());
		diffTable.setDefaultRenderer(Object.class, new DiffTableRenderer());
		ImageIcon imgIcon = new ImageIcon(getClass().getResource("/image/logo.png"));
		logoLabel.setIcon(CommonLib.resizeImageToIcon(imgIcon, 210, 70, 4));
	}

	/**
	 * Builds a toolbar in jPanel1 at the top of the panel and a split pane below it, with the
	 * trace table on the left and the diff table under the logo on the right; every control
	 * forwards its event to one private handler.
	 */
	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		openButton = new javax.swing.JButton();
		connectQemuButton = new javax.swing.JButton();
		openDumpJsonButton = new javax.swing.JButton();
		autoWidthButton = new javax.swing.JButton();
		noOfRecordLabel = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		prevPageButton = new javax.swing.JButton();
		pageNoTextField = new javax.swing.JFormattedTextField();
		nextPageButton = new javax.swing.JButton();
		jLabel2 = new javax.swing.JLabel();
		pageSizeComboBox = new javax.swing.JComboBox<>();
		jProgressBar1 = new javax.swing.JProgressBar();
		dimUnchangeCheckBox = new javax.swing.JCheckBox();
		cCodeCheckBox = new javax.swing.JCheckBox();
		label1 = new java.awt.Label();
		searchTextField = new javax.swing.JTextField();
		jLabel3 = new javax.swing.JLabel();
		rowNoTextField = new javax.swing.JFormattedTextField();
		nextErrorButton = new javax.swing.JButton();
		nextChangeButton = new javax.swing.JButton();
		jSplitPane1 = new javax.swing.JSplitPane();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTable1 = new javax.swing.JTable();
		jPanel2 = new javax.swing.JPanel();
		jScrollPane2 = new javax.swing.JScrollPane();
		diffTable = new javax.swing.JTable();
		jPanel3 = new javax.swing.JPanel();
		logoLabel = new javax.swing.JLabel();

		setLayout(new java.awt.BorderLayout());

		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		openButton.setText("Open Qemu Log");
		openButton.setFocusable(false);
		openButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		openButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		openButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openButtonActionPerformed(evt);
			}
		});
		jPanel1.add(openButton);

		connectQemuButton.setText("Connect Qemu H2");
		connectQemuButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				connectQemuButtonActionPerformed(evt);
			}
		});
		jPanel1.add(connectQemuButton);

		openDumpJsonButton.setText("Open dump.json");
		openDumpJsonButton.setFocusable(false);
		openDumpJsonButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		openDumpJsonButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		openDumpJsonButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openDumpJsonButtonActionPerformed(evt);
			}
		});
		jPanel1.add(openDumpJsonButton);

		autoWidthButton.setText("Auto width");
		autoWidthButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				autoWidthButtonActionPerformed(evt);
			}
		});
		jPanel1.add(autoWidthButton);

		noOfRecordLabel.setText("No of record,");
		jPanel1.add(noOfRecordLabel);

		jLabel1.setText("Page No");
		jPanel1.add(jLabel1);

		prevPageButton.setText("<");
		prevPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				prevPageButtonActionPerformed(evt);
			}
		});
		jPanel1.add(prevPageButton);

		pageNoTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		pageNoTextField.setText("1");
		pageNoTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				pageNoTextFieldKeyReleased(evt);
			}
		});
		jPanel1.add(pageNoTextField);

		nextPageButton.setText(">");
		nextPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				nextPageButtonActionPerformed(evt);
			}
		});
		jPanel1.add(nextPageButton);

		jLabel2.setText("Page Size");
		jPanel1.add(jLabel2);

		// The handlers read these entries back with Integer.parseInt, so each entry must be a
		// plain decimal number, including the default selected below.
		pageSizeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "1000", "2000", "5000", "10000", "20000", "50000", "100000" }));
		pageSizeComboBox.setSelectedItem("10000");
		pageSizeComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				pageSizeComboBoxItemStateChanged(evt);
			}
		});
		jPanel1.add(pageSizeComboBox);

		jProgressBar1.setPreferredSize(new java.awt.Dimension(200, 20));
		jProgressBar1.setStringPainted(true);
		jPanel1.add(jProgressBar1);
		// Stays hidden until a conversion shows it and is hidden again when the conversion
		// finishes.
		jProgressBar1.setVisible(false);

		dimUnchangeCheckBox.setText("Dim Unchange");
		dimUnchangeCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dimUnchangeCheckBoxActionPerformed(evt);
			}
		});
		jPanel1.add(dimUnchangeCheckBox);

		cCodeCheckBox.setText("C Code");
		cCodeCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cCodeCheckBoxActionPerformed(evt);
			}
		});
		jPanel1.add(cCodeCheckBox);

		label1.setText("Search");
		jPanel1.add(label1);

		searchTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				searchTextFieldKeyPressed(evt);
			}

			public void keyReleased(java.awt.event.KeyEvent evt) {
				searchTextFieldKeyReleased(evt);
			}
		});
		jPanel1.add(searchTextField);

		jLabel3.setText("Row No");
		jPanel1.add(jLabel3);

		// Holds a global row number across all pages, not a row within the current page.
		rowNoTextField.setText("0");
		rowNoTextField.setValue(0);
		rowNoTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				rowNoTextFieldKeyReleased(evt);
			}
		});
		jPanel1.add(rowNoTextField);

		nextErrorButton.setText("Next Error");
		nextErrorButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				nextErrorButtonActionPerformed(evt);
			}
		});
		jPanel1.add(nextErrorButton);

		nextChangeButton.setText("Next Change");
		nextChangeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				nextChangeButtonActionPerformed(evt);
			}
		});
		jPanel1.add(nextChangeButton);

		add(jPanel1, java.awt.BorderLayout.PAGE_START);

		// Until connect installs a MyTableModel, the table holds this empty DefaultTableModel,
		// which is why several handlers test instanceof before they cast.
		jTable1.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {}, new String[] {}));
		// With auto-resize off, columns keep their own widths and the table scrolls sideways; the
		// Auto width button and connect size the columns.
		jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		jTable1.getTableHeader().setReorderingAllowed(false);
		jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jTable1MouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(jTable1);

		jSplitPane1.setLeftComponent(jScrollPane1);

		jPanel2.setLayout(new java.awt.BorderLayout());

		// The row-click handler swaps the data map of this model and fires a structure change so
		// that the columns are rebuilt.
		diffTable.setModel(new DiffTableModel());
		diffTable.getTableHeader().setReorderingAllowed(false);
		jScrollPane2.setViewportView(diffTable);

		jPanel2.add(jScrollPane2, java.awt.BorderLayout.CENTER);

		logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/image/logo.png"))); // NOI18N
		logoLabel.setDoubleBuffered(true);
		logoLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		logoLabel.setPreferredSize(new java.awt.Dimension(400, 70));
		jPanel3.add(logoLabel);

		jPanel2.add(jPanel3, java.awt.BorderLayout.PAGE_START);

		jSplitPane1.setRightComponent(jPanel2);

		add(jSplitPane1, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Runs the conversion on a new thread so the dialog returns at once; the button is enabled
	 * again only when convertQemuLogToH2 returns normally, so after a logged SQLException it stays
	 * disabled.
	 */
	private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(new File("."));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Qemu log", "log");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			openButton.setEnabled(false);
			new Thread() {
				public void run() {
					try {
						// Passing the Swing bar and the table makes the conversion show progress
						// and then connect the table to the new database.
						convertQemuLogToH2(file, jProgressBar1, jTable1);
						openButton.setEnabled(true);
					} catch (SQLException ex) {
						Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}.start();
		}
	}

	/**
	 * Opens an existing H2 file without converting anything; connect installs a fresh
	 * MyTableModel, and this handler then reads that model's count field to label the record
	 * total.
	 */
	private void connectQemuButtonActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(new File("."));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("h2 database", "db");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			connect(file, jTable1);
			noOfRecordLabel.setText(((MyTableModel) jTable1.getModel()).count + " records");
		}
	}

	private void autoWidthButtonActionPerformed(java.awt.event.ActionEvent evt) {
		CommonLib.autoResizeColumnWithHeader(jTable1);
	}

	/**
	 * The flag is stored on the renderer before the model check, so it still takes effect after a
	 * database is connected later; the data-changed event forces a repaint with the new flag.
	 */
	private void dimUnchangeCheckBoxActionPerformed(ActionEvent evt) {
		MyTableRenderer r = (MyTableRenderer) jTable1.getDefaultRenderer(Object.class);
		r.dimUnchange = dimUnchangeCheckBox.isSelected();
		if (!(jTable1.getModel() instanceof MyTableModel)) {
			return;
		}
		MyTableModel model = (MyTableModel) jTable1.getModel();
		model.fireTableDataChanged();
	}

	/**
	 * Only picks the file; openDumpJson does the parsing and the reload.
	 */
	private void openDumpJsonButtonActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(new File("."));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("json", "json");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			openDumpJson(file);
		}
	}

	/**
	 * Changes only the page size and reloads the same database file; the page number in the model
	 * stays as it was.
	 */
	private void pageSizeComboBoxItemStateChanged(ItemEvent evt) {
		if (!(jTable1.getModel() instanceof MyTableModel)) {
			return;
		}
		MyTableModel model = (MyTableModel) jTable1.getModel();
		model.pageSize = Integer.parseInt((String) pageSizeComboBox.getSelectedItem());
		model.loadQemuH2Database(model.database);
	}

	/**
	 * The selected index is relative to the current page, and model.data is indexed the same way;
	 * the diff model gets the row's own map rather than a copy.
	 */
	private void jTable1MouseClicked(MouseEvent evt) {
		if (jTable1.getSelectedRowCount() > 0) {
			MyTableModel model = (MyTableModel) jTable1.getModel();
			HashMap<String, CellData> data = model.data.get(jTable1.getSelectedRow());
			DiffTableModel diffModel = (DiffTableModel) diffTable.getModel();
			diffModel.data = data;
			diffModel.fireTableStructureChanged();
		}
	}

	/**
	 * Switching C code on or off changes what loadQemuH2Database builds, so the whole current page
	 * is reloaded.
	 */
	private void cCodeCheckBoxActionPerformed(ActionEvent evt) {
		if (!(jTable1.getModel() instanceof MyTableModel)) {
			return;
		}
		MyTableModel model = (MyTableModel) jTable1.getModel();
		model.showCCode = cCodeCheckBox.isSelected();
		model.loadQemuH2Database(model.database);
	}

	private void searchTextFieldKeyPressed(KeyEvent evt) {

	}

	/**
	 * The field is 1-based and the model is 0-based, so typing "3" sets pageNo to 2; text that is
	 * not a number is ignored, and only the Enter key triggers a reload.
	 */
	private void pageNoTextFieldKeyReleased(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER && jTable1.getModel() instanceof MyTableModel) {
			try {
				MyTableModel model = (MyTableModel) jTable1.getModel();
				model.pageNo = Integer.parseInt(pageNoTextField.getText()) - 1;
				model.loadQemuH2Database(model.database);
				CommonLib.autoResizeColumn(jTable1);
			} catch (NumberFormatException e) {

			}
		}
	}

	/**
	 * Searches only the rows of the current page, starting after the selected row (or at row 0
	 * when none is selected), and stops at the first CODE cell whose text contains the search
	 * string; nothing happens past the last row, since the search does not wrap around.
	 */
	private void searchTextFieldKeyReleased(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			int columnIndex = ((MyTableModel) jTable1.getModel()).getColumnIndex("CODE");
			if (columnIndex == -1) {
				return;
			}
			for (int x = jTable1.getSelectedRow() == -1 ? 0 : jTable1.getSelectedRow() + 1; x < jTable1.getRowCount(); x++) {
				CellData cCode = (CellData) jTable1.getValueAt(x, columnIndex);
				// StringUtils.contains returns false for a null cell value instead of throwing.
				if (StringUtils.contains((String) cCode.qemuValue, searchTextField.getText())) {
					jTable1.setRowSelectionInterval(x, x);
					CommonLib.scrollTableToVisible(jTable1, x, 0);
					return;
				}
			}
		}
	}

	/**
	 * Splits a global row number into a page and a row on that page: with a page size of 10000,
	 * row 25000 gives page 25000/10000+1 = 3 and in-page row 25000%10000 = 5000.
	 */
	private void rowNoTextFieldKeyReleased(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			int pageSize = Integer.parseInt((String) pageSizeComboBox.getSelectedItem());
			int pageNo = Integer.parseInt(pageNoTextField.getText());
			int rowNo = Integer.parseInt(rowNoTextField.getText());
			int no = rowNo % pageSize;
			// If the target lies on another page, the page field is rewritten and the page handler
			// is invoked before the selection is made, so the row index refers to the newly loaded
			// page.
			if (rowNo / pageSize + 1 != pageNo) {
				pageNoTextField.setText(String.valueOf((rowNo / pageSize) + 1));
				// The handler checks only getKeyCode, so a synthetic event that carries VK_ENTER
				// is enough to run the reload.
				pageNoTextFieldKeyReleased(new KeyEvent((Component) evt.getSource(), 0, 0, 0, KeyEvent.VK_ENTER, ' '));
				jTable1.setRowSelectionInterval(no, no);
				CommonLib.scrollTableToVisible(jTable1, no + 20, 0);
			} else {
				jTable1.setRowSelectionInterval(no, no);
				CommonLib.scrollTableToVisible(jTable1, no + 20, 0);
			}
		}
	}

	/**
	 * Column 0 holds a Boolean per row; the first false after the selection is treated as the next
	 * error. With no selection, getSelectedRow is -1, so the scan starts at row 0, and it never
	 * leaves the current page.
	 */
	private void nextErrorButtonActionPerformed(ActionEvent evt) {
		for (int x = jTable1.getSelectedRow() + 1; x < jTable1.getRowCount(); x++) {
			Boolean b = (Boolean) jTable1.getValueAt(x, 0);
			if (!b) {
				jTable1.setRowSelectionInterval(x, x);
				CommonLib.scrollTableToVisible(jTable1, x + 20, 0);
				break;
			}
		}
	}

	/**
	 * Reuses the Enter path of the page field by sending it an event with VK_ENTER, so the page
	 * arithmetic and the reload live in one place.
	 */
	private void nextPageButtonActionPerformed(ActionEvent evt) {
		pageNoTextField.setText(String.valueOf(Integer.parseInt(pageNoTextField.getText()) + 1));
		pageNoTextFieldKeyReleased(new KeyEvent((Component) evt.getSource(), evt.getID(), 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/**
	 * Same path as next page, one page back.
	 */
	private void prevPageButtonActionPerformed(ActionEvent evt) {
		pageNoTextField.setText(String.valueOf(Integer.parseInt(pageNoTextField.getText()) - 1));
		pageNoTextFieldKeyReleased(new KeyEvent((Component) evt.getSource(), evt.getID(), 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/**
	 * Finds the next record, after the selected one, where the selected register column holds a
	 * different value, by querying the H2 file directly rather than the loaded page, so the match
	 * may lie on any later page.
	 */
	private void nextChangeButtonActionPerformed(ActionEvent evt) {
		int rowNo = jTable1.getSelectedRow();
		int colNo = jTable1.getSelectedColumn();
		if (rowNo != -1) {
			MyTableModel model = (MyTableModel) jTable1.getModel();
			// The SEQUENCE of the selected row bounds the query, so only later records are
			// considered.
			long sequence = (Long) model.allQemudata.get(rowNo).get("SEQUENCE");
			String columnName = model.getColumnName(colNo);
			Object obj = model.getValueAt(rowNo, colNo);
			if (obj instanceof CellData) {
				try {
					CellData cellData = (CellData) obj;
					if (cellData.qemuValue instanceof BigInteger) {
						System.out.println(columnName + " = " + cellData.qemuValue);
						// H2 URLs name a database without its .mv.db suffix, so the suffix is
						// removed from the file path.
						Connection qemuConn = DriverManager.getConnection("jdbc:h2:" + model.database.getAbsolutePath().replace(".mv.db", ""), "sa", "");
						Statement qemuStmt = qemuConn.createStatement();
						BigInteger b = (BigInteger) cellData.qemuValue;
						// The value is matched as stored text: "0x" plus 16 zero-padded hex
						// digits, so 255 becomes '0x00000000000000ff'.
						String sql = "select SEQUENCE from data where sequence>" + sequence + " and " + columnName + "!='0x" + StringUtils.leftPad(b.toString(16), 16, "0") + "' order by sequence limit 1";
						System.out.println(sql);
						ResultSet qemuRS = qemuStmt.executeQuery(sql);
						if (qemuRS.next()) {
							long temp = qemuRS.getLong("SEQUENCE");
							int pageSize = Integer.parseInt((String) pageSizeComboBox.getSelectedItem());
							// Converts the found sequence to a page and a row: sequence 23456 with
							// page size 10000 gives page 3 and row 3456 on it.
							pageNoTextField.setText(String.valueOf((temp / pageSize) + 1));
							pageNoTextFieldKeyReleased(new KeyEvent((Component) evt.getSource(), 0, 0, 0, KeyEvent.VK_ENTER, ' '));
							int newRowNo = (int) (temp % pageSize);
							jTable1.setRowSelectionInterval(newRowNo, newRowNo);
							CommonLib.scrollTableToVisible(jTable1, newRowNo, colNo);
						}
						qemuConn.close();
					}
				} catch (SQLException ex) {
					Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Parses the whole file as one JSON array, stores it on the current model and reloads the same
	 * database; a MyTableModel must already be installed, because the cast assumes one.
	 */
	public void openDumpJson(File file) {
		try {
			JSONArray json = new JSONArray(FileUtils.readFileToString(file, "utf-8"));
			MyTableModel model = (MyTableModel) jTable1.getModel();
			model.json = json;
			model.loadQemuH2Database(model.database);
		} catch (FileNotFoundException ex) {
			Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Reads only the first record of the log: lines that isSkippedLine accepts are passed over,
	 * and every even-indexed token of the other lines is taken as a register name until the line
	 * starting with " x28" has been processed. Returns null if the file cannot be read.
	 */
	public ArrayList<String> getRegistersFromQemuLog(File qemuLog) {
		try {
			ArrayList<String> registers = new ArrayList<>();
			BufferedReader reader = Files.newBufferedReader(qemuLog.toPath());
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				if (isSkippedLine(line)) {
					continue;
				}
				// A line such as " pc 0000000080000000 mstatus 0000000000000000" splits into four
				// tokens, and the names at indexes 0 and 2 ("pc", "mstatus") are kept.
				String[] words = line.trim().split(" +");
				for (int x = 0; x < words.length; x += 2) {
					// The names become column names in the conversion methods, so each '/' is
					// turned into '_'.
					words[x] = words[x].replaceAll("/", "_");
					registers.add(words[x]);
				}
				if (line.startsWith(" x28")) {
					break;
				}
			}
			reader.close();
			return registers;
		} catch (IOException ex) {
			Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	/**
	 * The lines of a record that hold no register values.
	 */
	static boolean isSkippedLine(String line) {
		// Besides blank and banner lines, this rejects disassembly lines starting with 0x and the
		// TB-chain, interrupt, PLIC and TLB-fill trace lines, so that only the remaining lines are
		// split into name and value tokens.
		return line.equals("") || line.startsWith("IN") || line.startsWith("Priv")
				|| line.contains("----") || line.contains("V      =   0") || line.contains("Trace")
				|| line.startsWith("sifive_plic_irq_request") || line.startsWith("Stopped execution of TB chain") || line.startsWith("riscv_cpu_do_interrupt")
				|| line.startsWith("0x") || line.startsWith("riscv_cpu_tlb_fill");
	}

	/**
	 * Multi-threaded conversion: builds the schema from the first record's register names, then
	 * reads the log record by record and hands each kept record's lines, its sequence number and
	 * the shared PreparedStatement to a MyThread task on a fixed pool. Commits every 100000
	 * dispatched records and once more after all tasks finish; SQLException propagates to the
	 * caller.
	 */
	public void convertQemuLogToH2(File qemuLog, JProgressBar progressBar, JTable table) throws SQLException {
		try {
			if (progressBar != null) {
				progressBar.setVisible(true);
			}
			long noOfLine = 0;
			// The line count only sizes the per-thread console bars; if wc fails, noOfLine stays
			// 0.
			if (CommonLib.getOS() == CommonLib.OSType.linux || CommonLib.getOS() == CommonLib.OSType.mac) {
				try {
					noOfLine = Long.parseLong(CommonLib.runCommand("wc -l " + qemuLog.getAbsolutePath()).trim().split(" ")[0]);
				} catch (Exception ex) {
					Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				noOfLine = Files.lines(qemuLog.toPath()).count();
			}

			// The pc-to-source map is complete before any task starts. MyThread.cache is static,
			// so without clearing it, entries from an earlier conversion in the same JVM would
			// carry over.
			ConcurrentHashMap<Long, SourceData> allCode = new ConcurrentHashMap<>();
			initKernelCodeCache(allCode, progressBar);
			MyThread.cache.clear();

			// The database file in the working directory is removed first, so the create table
			// below starts on an empty database.
			new File("database.mv.db").delete();
			Connection conn = DriverManager.getConnection("jdbc:h2:./database", "sa", "");
			// With auto-commit off, rows become durable only at the periodic commits and the final
			// commit.
			conn.setAutoCommit(false);

			conn.createStatement().execute("create table `data`(id int auto_increment primary key not null, sequence bigint, date datetime, computer varchar(50), interrupt boolean, interrupt_cause bigint, interrupt_desc varchar(30));");
			//f1 ft0  0000000000000000 fflags 0000000000000000
			//frm 0000000000000000 ustatus 0000000000000000
			ArrayList<String> registers = getRegistersFromQemuLog(qemuLog);
			// One column per register, in the order the names were found; the INSERT below gets
			// exactly one placeholder per name.
			for (String register : registers) {
				String sql = "ALTER TABLE `data` ADD `" + register + "` varchar(20) NOT NULL;";
				conn.createStatement().execute(sql);
			}
			conn.createStatement().execute("ALTER TABLE `data` ADD `code` varchar(200);");
			conn.createStatement().execute("ALTER TABLE `data` ADD `mem` boolean;");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memOperation` varchar(200);");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memRead` boolean");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memAddr` bigint");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memValue` bigint");
			conn.createStatement().execute("ALTER TABLE `data` ADD `cCode` varchar(100);");
			conn.createStatement().execute("ALTER TABLE `data` ADD `irqRequest` boolean");
			conn.createStatement().execute("ALTER TABLE `data` ADD `irqRequestNo` int");
			conn.createStatement().execute("ALTER TABLE `data` ADD `irqRequestLevel` int");
			conn.createStatement().execute("create index interrupt on data(interrupt);");
			conn.createStatement().execute("create index sequence on data(sequence);");
			conn.createStatement().execute("create index mem on data(mem);");
			conn.createStatement().execute("create index irqRequest on data(irqRequest);");
			conn.createStatement().execute("create index memAndIrqRequest on data(mem, irqRequest);");
			conn.createStatement().execute("create index memAddr on data(memAddr);");
			// With 33 registers this gives 4 leading placeholders, 33 register placeholders and 10
			// trailing ones, 47 in all, matching the 7 fixed columns (id, date and computer are
			// filled inline), 33 register columns and 10 added columns.
			String sql = "INSERT INTO `data` VALUES (default, ?, CURRENT_TIMESTAMP(), 'workstation.example', ?, ?, ?";
			sql += ",?".repeat(registers.size());
			sql += ",?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement stmt = conn.prepareStatement(sql);
			// The console bar wraps the input stream, so it counts bytes consumed by the reader
			// and shows them in MB of 1048576 bytes.
			ProgressBarBuilder pbb = new ProgressBarBuilder().setTaskName("Reading  ").setUnit(" MB", 1048576);
			pbb.showSpeed();
			BufferedReader reader = new BufferedReader(new InputStreamReader(ProgressBar.wrap(new FileInputStream(qemuLog), pbb)));

			// Two processors are left free, but a fixed pool needs at least one thread.
			int NO_OF_THREAD = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
			// Each task receives all the bars; each bar is sized to the total line count minus
			// one.
			ProgressBar[] pbs = new ProgressBar[NO_OF_THREAD];
			for (int x = 0; x < NO_OF_THREAD; x++) {
				pbs[x] = new ProgressBar(String.format("Thread %02d", x), noOfLine - 1);
			}

			long lineNo = 0;
			ExecutorService executor = Executors.newFixedThreadPool(NO_OF_THREAD);
			long sequence = 0;
			// Raised by one before each task is submitted and passed to the task; the reader below
			// stalls while it is above 100000, which limits how many records sit queued in the
			// pool.
			AtomicLong noOfPending = new AtomicLong();
			while (true) {
				// A fresh list per record, so each task owns its lines and the reader never
				// touches a list again after handing it over.
				ArrayList<String> lines = new ArrayList<>();
				String line;
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					lineNo++;
					lines.add(line);
					// The " x28" line closes a record, which here means the pc scan, the dispatch
					// and then a new list.
					if (line.startsWith(" x28")) {
						// cal pc
						long skipAddress = 0;
						boolean skip = false;
						long pc = -1;
						// The scan stops at the first " pc" line, so a TB-chain stop line is
						// noticed only if it comes before that line.
						for (String temp : lines) {
							if (temp.startsWith("Stopped execution of TB chain")) {
								skip = true;
								Matcher m = MyThread.p.matcher(temp);
								m.find();
								skipAddress = CommonLib.string2long("0x" + m.group(1));
							} else if (temp.startsWith(" pc")) {
								String words[] = temp.trim().split(" +");
								// Register dumps may omit the prefix: " pc 0000000080001000"
								// yields "0x0000000080001000" before parsing.
								String value = words[1].startsWith("0x") ? words[1] : "0x" + words[1];
								pc = CommonLib.string2long(value);
								break;
							}
						}

						// A record whose pc equals the address of a TB-chain stop is dropped
						// without consuming a sequence number, and its lines are discarded.
						if (skip && pc == skipAddress) {
							break;
						}
						noOfPending.addAndGet(1);
						// Tasks may run in any order on the pool, so the sequence passed here, not
						// the auto-increment id, holds the log order.
						MyThread thread = new MyThread(pc, sequence, lines, pbs, lineNo, allCode, stmt, noOfPending);
						executor.execute(thread);
						sequence++;
						// Counts dispatched records, not rows already added by the tasks.
						if (sequence % 100000 == 0) {
							conn.commit();
						}

						// Polls every 2 seconds until enough tasks have finished, which depends on
						// the tasks lowering noOfPending.
						while (true) {
							if (noOfPending.get() > 100000) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException ex) {
									Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
								}
							} else {
								break;
							}
						}
						// Leaves the inner loop so that the outer loop starts a new record; lines
						// after the last " x28" line never become a task.
						break;
					}
				}
				if (line == null) {
					break;
				}
			}
			// The pool is drained before the final executeBatch and commit, so statements that
			// late tasks added to the shared batch are included.
			reader.close();
			executor.shutdown();
			try {
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException ex) {
				Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
			stmt.executeBatch();
			conn.commit();
			ResultSet rs = conn.prepareStatement("select count(*) from data").executeQuery();
			rs.next();
			System.out.println("*******************");
			System.out.println("db rows = " + rs.getInt(1));
			System.out.println("*******************");
			conn.close();
			// Without a Swing bar (a run with no GUI) the new database is not connected to any
			// table.
			if (progressBar != null) {
				connect(new File("database.mv.db"), table);
				progressBar.setVisible(false);
			}
		} catch (IOException ex) {
			Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
			System.exit(1);
		}
	}

	/**
	 * Partitions the log into one byte range per thread, each starting right after a " x28" line,
	 * and prints dd, tail, mv and truncate command strings for those ranges. One task per range
	 * then reads the file named "file" plus its index in the working directory, parses records
	 * itself and inserts rows tagged with threadId and a per-task sequence.
	 */
	public void convertQemuLogToH2_new(File qemuLog, JProgressBar progressBar, JTable table) throws SQLException, Exception {
		if (progressBar != null) {
			progressBar.setVisible(true);
		}

		try {
			System.out.println("qemu log size " + decimalFormatter.format(qemuLog.length()));
			int NO_OF_THREAD = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
			// Nominal slice size: a 10,000,000-byte log with 4 threads gives 2,500,000 bytes per
			// slice before the slices are aligned to record boundaries.
			long offset = qemuLog.length() / NO_OF_THREAD;
			long offsets[] = new long[NO_OF_THREAD];
			long lengths[] = new long[NO_OF_THREAD];
			if (NO_OF_THREAD == 1) {
				offsets[0] = 0;
				lengths[0] = qemuLog.length();
			} else {
				for (int x = 0; x < NO_OF_THREAD; x++) {
					if (x > 0) {
						// Reads 2000 bytes at the nominal boundary and moves the slice start to
						// just after the first "x28" line there; if "x28" is at 150 and its
						// newline is 60 characters further, tempOffset is 150+60+1 = 211.
						BufferedInputStream fr = new BufferedInputStream(new FileInputStream(qemuLog));
						fr.skip(x * offset);
						byte[] c = new byte[2000];
						fr.read(c);
						fr.close();
						String temp = new String(c);
						int tempOffset = temp.indexOf("x28");
						temp = temp.substring(temp.indexOf("x28"));
						tempOffset += temp.indexOf("\n") + 1;
						offsets[x] = x * offset + tempOffset;

						// A slice's length is known only once the next slice's start is found; the
						// last slice runs to the end of the file.
						if (x == NO_OF_THREAD - 1) {
							lengths[x - 1] = offsets[x] - offsets[x - 1];
							lengths[x] = qemuLog.length() - offsets[x];
							System.out.printf("%20s / %s\n", decimalFormatter.format(offsets[x - 1]), decimalFormatter.format(lengths[x - 1]));
							System.out.printf("%20s / %s\n", decimalFormatter.format(offsets[x]), decimalFormatter.format(lengths[x]));
						} else {
							lengths[x - 1] = offsets[x] - offsets[x - 1];
							System.out.printf("%20s / %s\n", decimalFormatter.format(offsets[x - 1]), decimalFormatter.format(lengths[x - 1]));
						}
					}
				}
			}

			for (int x = 0; x < NO_OF_THREAD; x++) {
				// Units are blocks of 1000*1024*1024 = 1,048,576,000 bytes, matching bs=1000M. A
				// slice starting at 2,500,000,000 gives block 2 and startDelta 402,848,000; size
				// adds 2 blocks so the copied span reaches past the slice end.
				long size = lengths[x] / 1000 / 1024 / 1024 + 2;
				long start = (offsets[x] / 1000 / 1024 / 1024);
				long startDelta = (offsets[x] % (1000 * 1024 * 1024));
				String command = "dd if=" + qemuLog.getAbsolutePath() + " of=file" + x + " bs=1000M skip=" + start + " count=" + size;
				System.out.println(command);

				if (startDelta > 0) {
					command = "tail -c +" + startDelta + " file" + x + " > temp";
					System.out.println(command);

					command = "mv temp file" + x;
					System.out.println(command);
				}

				// Each command string is only printed to standard output here.
				command = "truncate file" + x + " -c -s " + lengths[x];
				System.out.println(command);
			}

			new File("database.mv.db").delete();
			// The cache options on the URL are H2 settings applied to this connection.
			Connection conn = DriverManager.getConnection("jdbc:h2:./database;CACHE_SIZE=10240000;CACHE_TYPE=TQ", "sa", "");
			conn.setAutoCommit(false);

			ArrayList<String> registers = getRegistersFromQemuLog(qemuLog);

			conn.createStatement().execute("create table `data`(id int auto_increment primary key not null, threadId int not null, sequence bigint, guid varchar(50), date datetime, interrupt boolean, interrupt_cause bigint, interrupt_desc varchar(30));");
			for (String register : registers) {
				String sql = "ALTER TABLE `data` ADD `" + register + "` varchar(20) NOT NULL;";
				conn.createStatement().execute(sql);
			}
			conn.createStatement().execute("ALTER TABLE `data` ADD `code` varchar(200);");
			conn.createStatement().execute("ALTER TABLE `data` ADD `mem` varchar(200);");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memRead` boolean");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memAddr` bigint");
			conn.createStatement().execute("ALTER TABLE `data` ADD `memValue` bigint");
			conn.createStatement().execute("ALTER TABLE `data` ADD `cCode` varchar(100);");
			conn.createStatement().execute("create index interrupt on data(interrupt);");
			conn.createStatement().execute("create index threadId on data(threadId);");
			conn.createStatement().execute("create index sequence on data(sequence);");
			conn.createStatement().execute("create index mem on data(mem);");
			conn.createStatement().execute("create index memAddr on data(memAddr);");

			// Placeholders for threadId, sequence and guid come before the inline timestamp, then
			// interrupt, cause and desc; after the registers come 6 more, for code, mem, memRead,
			// memAddr, memValue and cCode.
			String sql = "INSERT INTO `data` VALUES (default, ?, ?, ?, CURRENT_TIMESTAMP(), ?, ?, ?";

			sql += ",?".repeat(registers.size());
			sql += ",?,?,?,?,?,?)";
			PreparedStatement stmt = conn.prepareStatement(sql);

			ExecutorService executor = Executors.newFixedThreadPool(NO_OF_THREAD);
			ProgressBar[] progressBars = new ProgressBar[NO_OF_THREAD];
			for (int x = 0; x < NO_OF_THREAD; x++) {
				System.out.println("new offset " + decimalFormatter.format(offsets[x]) + " / " + decimalFormatter.format(lengths[x]));
			}
			ConcurrentHashMap<Long, SourceData> allCode = new ConcurrentHashMap<>();
			initKernelCodeCache(allCode, progressBar);
			// p takes the text between the first '[' and the last ']'; r takes the hex numbers
			// after "addr " and after " value ", so "... addr 0x10000000 ... value 0x41" gives
			// 0x10000000 and 0x41.
			Pattern p = Pattern.compile("\\[(.*)\\]");
			Pattern r = Pattern.compile(".*addr (0x[0-9a-fA-F]+).* value (0x[0-9a-fA-F]+).*");
			String guid = "admin - debug";
			// Shared by all tasks: a record with no disassembly line reuses the last line any task
			// stored for the same pc.
			ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<>();
			for (int z = 0; z < NO_OF_THREAD; z++) {
				progressBars[z] = new ProgressBar(String.format("Thread %02d", z), lengths[z]);
				int threadId = z;
				executor.execute(() -> {
					try {
						BufferedReader br = Files.newBufferedReader(Paths.get("file" + threadId));
						// Insertion order is kept, so register values are bound in the order they
						// appear in a record, the same order the column names were read from the
						// first record; the map is cleared for each record.
						LinkedHashMap<String, String> values = new LinkedHashMap<>();
						// Counted per task from 0, so threadId together with sequence gives the
						// order of rows within the log.
						long sequence = 0;
						while (true) {
							long pc = -1;
							String code = null;
							String mem = null;
							long memAddr = -1;
							long memValue = -1;
							boolean memRead = false;
							boolean interrupt = false;
							long cause = -1;
							String desc = null;
							boolean skip = false;
							long skipAddress = 0;
							values.clear();
							String line;
							while (true) {
								line = br.readLine();
								if (line == null) {
									// All tasks share stmt and conn, so the final flush of each
									// task runs under the same lock as the inserts.
									synchronized (stmt) {
										stmt.executeBatch();
										conn.commit();
									}
									progressBars[threadId].stepTo(progressBars[threadId].getMax());
									br.close();
									return;
								}
								// Advances by the line's byte length plus one for the newline,
								// matching the slice length the bar was sized to.
								progressBars[threadId].stepBy(line.getBytes().length + 1);
								if (line.equals("") || line.startsWith("IN") || line.startsWith("Priv")
										|| line.contains("----") || line.contains("V      =   0") || line.contains("Trace")) {
									continue;
								}

								if (line.startsWith("Stopped execution of TB chain")) {
									skip = true;
									Matcher m = p.matcher(line);
									m.find();
									skipAddress = CommonLib.string2long("0x" + m.group(1));
								} else if (line.startsWith("riscv_cpu_do_interrupt")) {
									interrupt = true;
									// Drops everything up to the first colon and splits on commas;
									// for " a, b, cause: 0x5, d, e, desc=foo" the third field
									// yields cause 0x5 and the sixth yields desc "foo".
									String temp[] = line.replaceFirst("^.*?:", "").split(",");
									cause = CommonLib.string2long(temp[2].split(":")[1].trim());
									desc = temp[5].split("=")[1].trim();
								} else if (line.startsWith("0x")) {
									code = line;
								} else if (line.startsWith("memory_region")) {
									mem = line;
									Matcher m = r.matcher(line);
									m.find();
									memAddr = CommonLib.string2long(m.group(1));
									memValue = CommonLib.string2long(m.group(2));
									// Any occurrence of "read" in the line marks the access as a
									// read.
									if (line.contains("read")) {
										memRead = true;
									}
								} else {
									String[] words = line.trim().split(" +");
									for (int x = 0; x < words.length; x += 2) {
										words[x] = words[x].replaceAll("/", "_");
										String value = (words[x + 1].startsWith("0x")) ? words[x + 1] : "0x" + words[x + 1];
										values.put(words[x], value);

										if (words[x].trim().equals("pc")) {
											pc = CommonLib.string2long(value);
										}
									}
								}
								// Checked after the pairs are parsed, so the " x28" line's own
								// values belong to the record it closes.
								if (line.startsWith(" x28")) {
									break;
								}
							}
							// A record dropped here consumes no sequence number.
							if (skip == true && pc == skipAddress) {
								continue;
							}
							if (code == null) {
								code = cache.get(pc);
							} else {
								cache.put(pc, code);
							}
							SourceData cCode = allCode.get(pc);
							// The parameters are set one by one and then added to the batch, so
							// two tasks interleaving without the lock would mix their values in
							// one row.
							synchronized (stmt) {
								int x = 1;
								stmt.setInt(x++, threadId);
								stmt.setLong(x++, sequence);
								stmt.setString(x++, guid);
								stmt.setBoolean(x++, interrupt);
								stmt.setLong(x++, cause);
								stmt.setString(x++, desc);
								for (Map.Entry<String, String> entry : values.entrySet()) {
									String temp = entry.getValue();
									// longValue keeps the low 64 bits, so 0xffffffffffffffff is
									// stored as -1.
									stmt.setLong(x++, CommonLib.string2BigInteger(temp.startsWith("0x") ? temp : "0x" + temp).longValue());
								}
								stmt.setString(x++, code);
								stmt.setString(x++, mem);
								stmt.setBoolean(x++, memRead);
								stmt.setLong(x++, memAddr);
								stmt.setLong(x++, memValue);
								stmt.setString(x++, cCode == null ? null : cCode.code);
								stmt.addBatch();
								sequence++;
								// Each task flushes and commits after every 100000 of its own
								// rows.
								if (sequence % 100000 == 0) {
									stmt.executeBatch();
									conn.commit();
								}
							}
						}
					} catch (IOException ex) {
						Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
						System.exit(1);
					} catch (SQLException ex) {
						Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
						System.exit(1);
					}
				});
			}

			executor.shutdown();
			try {
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
			}
			// Each task has already flushed its batch at end of file, so only a commit is left
			// here.
			conn.commit();
			ResultSet rs = conn.prepareStatement("select count(*) from data").executeQuery();
			rs.next();
			System.out.println("*******************");
			System.out.println("db rows = " + rs.getInt(1));
			System.out.println("*******************");
			conn.close();
			if (progressBar != null) {
				connect(new File("database.mv.db"), table);
				progressBar.setVisible(false);
			}
		} catch (IOException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Single-threaded conversion: reads record by record, creates the table and the INSERT lazily
	 * from the first kept record, stores registers as bigint columns, and on end of file flushes,
	 * commits, counts the rows and connects the table when a Swing bar is given.
	 */
	public void convertQemuLogToH2_old(File qemuLog, JProgressBar progressBar, JTable table) throws SQLException {
		try {
			if (progressBar != null) {
				progressBar.setVisible(true);
			}
			BufferedReader reader = Files.newBufferedReader(qemuLog.toPath());
			ArrayList<String> registers = new ArrayList<>();
			LinkedHashMap<String, String> values = new LinkedHashMap<>();
			String guid = "admin - debug";
			long sequence = 0;
			ConcurrentHashMap<Long, SourceData> allCode = new ConcurrentHashMap<>();
			initKernelCodeCache(allCode, progressBar);

			int lineNo = 0;
			long noOfLine = 0;
			if (CommonLib.getOS() == CommonLib.OSType.linux || CommonLib.getOS() == CommonLib.OSType.mac) {
				try {
					noOfLine = Long.parseLong(CommonLib.runCommand("wc -l " + qemuLog.getAbsolutePath()).trim().split(" ")[0]);
				} catch (Exception ex) {
					Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				noOfLine = Files.lines(qemuLog.toPath()).count();
			}

			if (progressBar != null) {
				// The Swing bar takes an int maximum, so the line count is cast down.
				progressBar.setMaximum((int) (noOfLine - 1));
				progressBar.setValue(0);
			}

			ProgressBar pb = new ProgressBar("Convert qemu.log to H2", noOfLine - 1);
			boolean createEverything = true;
			boolean createColumn = true;

			new File("database.mv.db").delete();
			Connection conn = DriverManager.getConnection("jdbc:h2:./database", "sa", "");
			conn.setAutoCommit(false);

			PreparedStatement stmt = null;
			HashMap<Long, String> cache = new HashMap<Long, String>();
			Pattern p = Pattern.compile("\\[(.*)\\]");
			Pattern r = Pattern.compile(".*addr (0x[0-9a-fA-F]+).* value (0x[0-9a-fA-F]+).*");
			readLoop:
			while (true) {
				values.clear();
				// Cleared for every record, stored or skipped, so registers holds only the names of
				// the dump being read. Only the first record's names are ever used.
				registers.clear();
				long pc = -1;
				String code = null;
				String mem = null;
				long memAddr = -1;
				long memValue = -1;
				boolean memRead = false;
				boolean interrupt = false;
				long cause = -1;
				String desc = null;
				boolean skip = false;
				long skipAddress = 0;
				while (true) {
					String line = reader.readLine();
					// The Swing bar is updated on every line, while the console bar used without a
					// GUI moves only every 1,000,000 lines.
					if (progressBar != null) {
						progressBar.setValue(lineNo);
						progressBar.setString(decimalFormatter.format(lineNo) + " / " + decimalFormatter.format(noOfLine) + " lines, " + decimalFormatter.format(sequence) + " records");
					} else {
						if (lineNo % 1000000 == 0) {
							pb.stepTo(lineNo);
							pb.setExtraMessage(decimalFormatter.format(sequence) + " records in H2");
						}
					}
					lineNo++;

					// End of file finishes the whole conversion here and leaves both loops through
					// the readLoop label.
					if (line == null) {
						reader.close();
						System.out.println("total records " + decimalFormatter.format(sequence));
						stmt.executeBatch();
						conn.commit();
						ResultSet rs = conn.prepareStatement("select count(*) from data").executeQuery();
						rs.next();
						System.out.println("*******************");
						System.out.println("db rows = " + rs.getInt(1));
						System.out.println("*******************");
						conn.close();
						if (progressBar != null) {
							connect(new File("database.mv.db"), table);
						}
						break readLoop;
					}

					if (line.equals("") || line.startsWith("IN") || line.startsWith("Priv")
							|| line.contains("----") || line.contains("V      =   0") || line.contains("Trace")) {
						continue;
					}

					if (line.startsWith("Stopped execution of TB chain")) {
						skip = true;
						Matcher m = p.matcher(line);
						m.find();
						skipAddress = CommonLib.string2long("0x" + m.group(1));
					} else if (line.startsWith("riscv_cpu_do_interrupt")) {
						interrupt = true;
						String temp[] = line.replaceFirst("^.*?:", "").split(",");
						cause = CommonLib.string2long(temp[2].split(":")[1].trim());
						desc = temp[5].split("=")[1].trim();
					} else if (line.startsWith("0x")) {
						code = line;
					} else if (line.startsWith("memory_region")) {
						mem = line;
						Matcher m = r.matcher(line);
						m.find();
						memAddr = CommonLib.string2long(m.group(1));
						memValue = CommonLib.string2long(m.group(2));
						if (line.contains("read")) {
							memRead = true;
						}
					} else {
						String[] words = line.trim().split(" +");
						for (int x = 0; x < words.length; x += 2) {
							words[x] = words[x].replaceAll("/", "_");
							registers.add(words[x]);
							String value = (words[x + 1].startsWith("0x")) ? words[x + 1] : "0x" + words[x + 1];
							values.put(words[x], value);

							if (words[x].trim().equals("pc")) {
								pc = CommonLib.string2long(value);
							}
						}
					}
					if (line.startsWith(" x28")) {
						break;
					}
				}
				if (skip == true && pc == skipAddress) {
					continue;
				}
				if (code == null) {
					code = cache.get(pc);
				} else {
					cache.put(pc, code);
				}

				// Both flags start true and are cleared at the first kept record, so the schema
				// and the statement are built once, with one placeholder per value in that record.
				if (createEverything) {
					createEverything = false;
					if (createColumn) {
						createColumn = false;
						conn.createStatement().execute("create table `data`(id int auto_increment primary key not null, sequence bigint, guid varchar(50), date datetime, computer varchar(50), interrupt boolean, interrupt_cause bigint, interrupt_desc varchar(30));");
						for (String register : registers) {
							String sql = "ALTER TABLE `data` ADD `" + register + "` bigint NOT NULL;";
							conn.createStatement().execute(sql);
						}
						conn.createStatement().execute("ALTER TABLE `data` ADD `code` varchar(200);");
						conn.createStatement().execute("ALTER TABLE `data` ADD `mem` varchar(200);");
						conn.createStatement().execute("ALTER TABLE `data` ADD `memRead` boolean");
						conn.createStatement().execute("ALTER TABLE `data` ADD `memAddr` bigint");
						conn.createStatement().execute("ALTER TABLE `data` ADD `memValue` bigint");
						conn.createStatement().execute("ALTER TABLE `data` ADD `cCode` varchar(100);");
						conn.createStatement().execute("create index interrupt on data(interrupt);");
						conn.createStatement().execute("create index sequence on data(sequence);");
						conn.createStatement().execute("create index mem on data(mem);");
						conn.createStatement().execute("create index memAddr on data(memAddr);");
						// With 33 registers the statement has 2 + 3 + 33 + 6 = 44 placeholders;
						// the timestamp and computer columns are filled inline.
						String sql = "INSERT INTO `data` VALUES (default, ?, ?, CURRENT_TIMESTAMP(), 'workstation.example', ?, ?, ?";

						for (Map.Entry<String, String> entry : values.entrySet()) {
							sql += ",?";
						}
						sql += ",?,?,?,?,?,?)";
						stmt = conn.prepareStatement(sql);
					}
				}
				// Null when the DWARF map has no line for this pc, which leaves cCode empty.
				SourceData cCode = allCode.get(pc);

				int x = 1;
				stmt.setLong(x++, sequence);
				stmt.setString(x++, guid);
				stmt.setBoolean(x++, interrupt);
				stmt.setLong(x++, cause);
				stmt.setString(x++, desc);
				for (Map.Entry<String, String> entry : values.entrySet()) {
					String temp = entry.getValue();
					// BigInteger.longValue keeps the low 64 bits, so a value above Long.MAX_VALUE
					// is stored as a negative long.
					stmt.setLong(x++, CommonLib.string2BigInteger(temp.startsWith("0x") ? temp : "0x" + temp).longValue());
				}
				stmt.setString(x++, code);
				stmt.setString(x++, mem);
				stmt.setBoolean(x++, memRead);
				stmt.setLong(x++, memAddr);
				stmt.setLong(x++, memValue);
				stmt.setString(x++, cCode == null ? null : cCode.code);
				stmt.addBatch();
				sequence++;
				if (sequence % 100000 == 0) {
					stmt.executeBatch();
					conn.commit();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		if (progressBar != null) {
			progressBar.setVisible(false);
		}
	}

	/**
	 * Does nothing when table is null. The new model loads its data before it is installed, and a
	 * separate thread sizes the columns to their contents and headers after a fixed 2-second wait.
	 */
	public static void connect(File database, JTable table) {
		if (table == null) {
			return;
		}
		MyTableModel model = new MyTableModel();
		model.loadQemuH2Database(database);
		table.setModel(model);
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				Logger.getLogger(QemuLogPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
			CommonLib.autoResizeColumnWithHeader(table);
		}).start();
	}

	/**
	 * Fills allCode with one SourceData per DWARF line-table address, holding the text of that
	 * source line; a later entry for the same address replaces an earlier one, and a line that
	 * cannot be read is printed and skipped.
	 */
	public static void initKernelCodeCache(ConcurrentHashMap<Long, SourceData> allCode, JProgressBar progressBar) {
		File file = new File("../xv6-riscv/kernel/kernel".replaceFirst("^~", System.getProperty("user.home")));
		ArrayList<Dwarf> dwarfVector = DwarfLib.init(file, 0, false);
		for (Dwarf dwarf : dwarfVector) {
			for (CompileUnit cu : dwarf.compileUnits) {
				System.out.println(">" + cu.DW_AT_name);
				if (progressBar != null) {
					progressBar.setString("processing " + cu.DW_AT_name);
				}
				DwarfDebugLineHeader header = cu.dwarfDebugLineHeader;
				for (DwarfLine line : header.lines) {
					try {
						File f = header.filenames.get((int) line.file_num).file;
						// DWARF line numbers start at 1, while the list from readAllLines starts
						// at 0.
						String code = Files.readAllLines(Paths.get(f.getAbsolutePath())).get((int) line.line_num - 1);
						allCode.put(line.address.longValue(), new SourceData(line.address.longValue(), line.line_num, f, code));
					} catch (Exception ex) {
						ex.printStackTrace();
						System.out.println(header.filenames.get((int) line.file_num).file.getAbsolutePath() + " : " + line.line_num);
					}
				}
			}
		}
	}

	/**
	 * Stores the file on the current model and reloads the same database with it; a MyTableModel
	 * must already be installed.
	 */
	void openRennevikH2(File file) {
		MyTableModel model = (MyTableModel) jTable1.getModel();
		model.rennevikH2 = file;
		model.loadQemuH2Database(model.database);
	}

	private JButton autoWidthButton;
	private JCheckBox cCodeCheckBox;
	private JButton connectQemuButton;
	private JTable diffTable;
	private JCheckBox dimUnchangeCheckBox;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	public JProgressBar jProgressBar1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	public JSplitPane jSplitPane1;
	public JTable jTable1;
	private Label label1;
	private JLabel logoLabel;
	private JButton nextChangeButton;
	private JButton nextErrorButton;
	private JButton nextPageButton;
	public JLabel noOfRecordLabel;
	private JButton openButton;
	private JButton openDumpJsonButton;
	/**
	 * Holds the 1-based page number as text; the page handlers parse it and subtract one for the
	 * model.
	 */
	private JFormattedTextField pageNoTextField;
	/**
	 * Its selected item is parsed as the page size by the page-size, row-number and next-change
	 * handlers.
	 */
	private JComboBox<String> pageSizeComboBox;
	private JButton prevPageButton;
	private JFormattedTextField rowNoTextField;
	private JTextField searchTextField;
}
