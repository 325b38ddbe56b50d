/*
 * Starts a qemu log viewer either as a Swing window or without one, choosing the mode from
 * command-line flags parsed with Apache Commons CLI. main runs exactly one mode, checked in this
 * order: help, version, GUI, interrupt extraction to XML, or a windowless conversion of a qemu log
 * file into an H2 database through QemuLogPanel. In GUI mode the frame's position, size and
 * split-pane divider come from the Setting singleton and are written back to it when the window
 * closes. The extraction mode reads rows from an H2 database and rewrites an XML file in place.
 */
package hk.rennevik.qemulogpanel;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.intellijthemes.FlatArcOrangeIJTheme;

import hk.rennevik.javalib.PropertyUtil;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The frame is its own WindowListener, and only windowClosing does any work.
 */
public class MainFrame extends javax.swing.JFrame implements WindowListener {

	private static final Logger logger = Logger.getLogger(MainFrame.class.getName());
	/**
	 * Public so that main can run conversions and fill the panel's table, progress bar and labels
	 * directly.
	 */
	public QemuLogPanel qemuLogPanel;

	public MainFrame() {
		initComponents();
		addWindowListener(this);
	}

	private void initComponents() {

		qemuLogPanel = new QemuLogPanel();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		// The divider is placed only when the frame is shown, which happens after main has set its
		// size.
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentShown(java.awt.event.ComponentEvent evt) {
				formComponentShown(evt);
			}
		});
		getContentPane().add(qemuLogPanel, BorderLayout.CENTER);
		pack();
	}

	private void formComponentShown(ComponentEvent evt) {
		Setting setting = Setting.getInstance();
		// A stored divider location of 0 counts as no saved value and becomes 500 pixels, for
		// example on a first run.
		qemuLogPanel.jSplitPane1.setDividerLocation(setting.dividerLocation == 0 ? 500 : setting.dividerLocation);
	}

	public static void main(String args[]) throws UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, ParseException, Exception {

		// The two-argument addOption form sets a description rather than a long name, so -h, -g,
		// -t and -t2 are short-only flags that take no argument.
		Options options = new Options();
		options.addOption("v", "version", false, "display version");
		options.addOption("h", "help");
		options.addOption("g", "gui");
		options.addOption(Option.builder("f").required(false).hasArg().argName("file").desc("qemu log file").build());
		options.addOption(Option.builder("d").required(false).hasArg().argName("db").desc("h2 database file").build());
		options.addOption(Option.builder("j").required(false).hasArg().argName("json").desc("riscv-simulator dump.json").build());
		// hasOption accepts either the short or the long name, so the later check for "h2" matches
		// -2 as well as --h2.
		options.addOption(Option.builder("2").required(false).hasArg().argName("db").desc("h2 database file").longOpt("h2").build());
		options.addOption(Option.builder("e").required(false).desc("extract qemu interrupt cputick into rennevik.xml").longOpt("extract_interrupt").build());
		options.addOption("t", "use multithread");
		options.addOption("t2", "use split file method");

		CommandLine cmd;
		CommandLineParser parser = new DefaultParser();
		cmd = parser.parse(options, args);
		// The branches exclude each other, so "-g -e" runs only the GUI and "-f" with neither -g
		// nor -e converts without a window.
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar qemu-log-panel.jar [OPTION]", options);
		} else if (cmd.hasOption("v")) {
			System.out.println("version : " + PropertyUtil.getProperty("main.properties", "version"));

			// build.date is parsed as UTC and shifted by 8 hours, then formatted with the same UTC
			// formatter and labelled HKT, so a stored 10:00:00 prints as 18:00:00.
			TimeZone utc = TimeZone.getTimeZone("UTC");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(utc);
			Calendar cl = Calendar.getInstance();
			try {
				Date convertedDate = sdf.parse(PropertyUtil.getProperty("main.properties", "build.date"));
				cl.setTime(convertedDate);
				cl.add(Calendar.HOUR, 8);
			} catch (java.text.ParseException ex) {
				logger.log(Level.SEVERE, null, ex);
			}
			System.out.println("build date : " + sdf.format(cl.getTime()) + " HKT");
		} else if (cmd.hasOption("g")) {
			// After the accent colour override is set, a fresh instance of the active theme class
			// is installed so that it picks the override up, and existing components are then
			// refreshed.
			UIManager.setLookAndFeel(new FlatArcOrangeIJTheme());
			FlatLaf.setGlobalExtraDefaults(Collections.singletonMap("@accentColor", "#ff0000"));
			Class<? extends LookAndFeel> lafClass = UIManager.getLookAndFeel().getClass();
			FlatLaf.setup(lafClass.newInstance());
			FlatLaf.updateUI();
			MainFrame frame = new MainFrame();

			// If the settings file exists, the saved geometry is restored; otherwise the frame
			// defaults to 1000x800 and is centred on screen.
			if (Setting.file.exists()) {
				Setting setting = Setting.getInstance();
				frame.setLocation(setting.x, setting.y);
				frame.setSize(setting.width, setting.height);
			} else {
				frame.setSize(1000, 800);
				frame.setLocationRelativeTo(null);
			}

			frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			frame.setTitle("Qemu Log");
			frame.setVisible(true);
			// In GUI mode -f, -d, -j and -h2 are independent and handled in this order, all after
			// the frame is visible. A conversion is chosen by -t, then -t2, otherwise the default
			// method, and it reports into the panel's progress bar and table.
			if (cmd.hasOption("f")) {
				try {
					File f = new File(cmd.getOptionValue("f"));
					if (!f.exists()) {
						logger.log(Level.SEVERE, "{0} not exist", f.getAbsolutePath());
						// Exit status 1 means the log file is missing and status 2 means the
						// database file is missing.
						System.exit(1);
					}
					if (cmd.hasOption("t")) {
						frame.qemuLogPanel.convertQemuLogToH2(f, frame.qemuLogPanel.jProgressBar1, frame.qemuLogPanel.jTable1);
					} else if (cmd.hasOption("t2")) {
						frame.qemuLogPanel.convertQemuLogToH2_new(f, frame.qemuLogPanel.jProgressBar1, frame.qemuLogPanel.jTable1);
					} else {
						frame.qemuLogPanel.convertQemuLogToH2_old(f, frame.qemuLogPanel.jProgressBar1, frame.qemuLogPanel.jTable1);
					}
				} catch (SQLException ex) {
					Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (cmd.hasOption("d")) {
				File db = new File(cmd.getOptionValue("d"));
				if (!db.exists()) {
					logger.log(Level.SEVERE, "{0} not exist", db.getAbsolutePath());
					System.exit(2);
				}
				QemuLogPanel.connect(db, frame.qemuLogPanel.jTable1);
				// The record count shown comes from the table model that connect has just filled.
				frame.qemuLogPanel.noOfRecordLabel.setText(QemuLogPanel.decimalFormatter.format(((MyTableModel) frame.qemuLogPanel.jTable1.getModel()).count) + " records,");
			}
			if (cmd.hasOption("j")) {
				frame.qemuLogPanel.openDumpJson(new File(cmd.getOptionValue("j")));
			}
			if (cmd.hasOption("h2")) {
				frame.qemuLogPanel.openRennevikH2(new File(cmd.getOptionValue("h2")));
			}
		} else if (cmd.hasOption("e")) {
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				// do not resolve external entities from the parsed file
				f.setFeature("http://xml.org/sax/features/external-general-entities", false);
				f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				f.setExpandEntityReferences(false);
				DocumentBuilder b = f.newDocumentBuilder();
				// Both rennevik.xml and ./database are resolved against the working directory.
				Document doc = b.parse(new File("../riscv-simulator/rennevik.xml"));
				XPath xPath = XPathFactory.newInstance().newXPath();
				// Both containers are emptied first, because setting textContent to null removes
				// all children, so a rerun replaces the previous entries instead of adding to
				// them.
				Node fireInterrupts = (Node) xPath.compile("//fireInterrupts").evaluate(doc, XPathConstants.NODE);
				fireInterrupts.setTextContent(null);
				Node memoryHiJacks = (Node) xPath.compile("//memoryHiJacks").evaluate(doc, XPathConstants.NODE);
				memoryHiJacks.setTextContent(null);

				// An embedded H2 database resolved against the working directory.
				Connection qemuConn = DriverManager.getConnection("jdbc:h2:./database", "sa", "");
				Statement qemuStmt = qemuConn.createStatement();
				// Each interrupt row, in sequence order, becomes one FireInterrupt element holding
				// its sequence, cause and description.
				ResultSet qemuRS = qemuStmt.executeQuery("select ID-2 as ID, * from data where interrupt=true order by sequence");

				while (qemuRS.next()) {
					System.out.println("interrupt = " + qemuRS.getInt("sequence"));
					Element fireInterruptElement = doc.createElement("FireInterrupt");

					Element element = doc.createElement("sequence");
					element.setTextContent(String.valueOf(qemuRS.getLong("sequence")));
					fireInterruptElement.appendChild(element);

					element = doc.createElement("cause");
					element.setTextContent(String.valueOf(qemuRS.getLong("interrupt_cause")));
					fireInterruptElement.appendChild(element);

					element = doc.createElement("desc");
					element.setTextContent(qemuRS.getString("interrupt_desc"));
					fireInterruptElement.appendChild(element);

					fireInterrupts.appendChild(fireInterruptElement);
				}
				System.out.println("doing memoryHiJacks");

				// Running a new query on the same Statement closes the previous result set, so the
				// statement can be reused here.
				qemuRS = qemuStmt.executeQuery("select * from data where mem=true order by sequence");
				while (qemuRS.next()) {
					Element memoryHiJackElement = doc.createElement("MemoryHiJack");

					Element element = doc.createElement("sequence");
					element.setTextContent(String.valueOf(qemuRS.getLong("sequence")));
					memoryHiJackElement.appendChild(element);

					element = doc.createElement("memRead");
					// Written as the text "true" or "false".
					element.setTextContent(String.valueOf(qemuRS.getBoolean("memRead")));
					memoryHiJackElement.appendChild(element);

					element = doc.createElement("memAddr");
					element.setTextContent(String.valueOf(qemuRS.getLong("memAddr")));
					memoryHiJackElement.appendChild(element);

					element = doc.createElement("memValue");
					// memValue is stored as the column's string form but printed below as a long
					// in hex.
					element.setTextContent(qemuRS.getString("memValue"));
					memoryHiJackElement.appendChild(element);

					System.out.println("memoryHiJacks = " + Long.toHexString(qemuRS.getLong("memAddr")) + " = " + Long.toHexString(qemuRS.getLong("memValue")));

					memoryHiJacks.appendChild(memoryHiJackElement);
				}
				qemuConn.close();

				// The default Transformer is an identity copy, so this overwrites the same
				// rennevik.xml file that was parsed above.
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				DOMSource domSource = new DOMSource(doc);
				StreamResult sr = new StreamResult(new File("../riscv-simulator/rennevik.xml"));
				tf.transform(domSource, sr);
			} catch (IOException | SQLException | ParserConfigurationException | TransformerException | XPathExpressionException | DOMException | SAXException ex) {
				Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else {
			// Windowless conversion uses a fresh panel and passes null for the progress bar and
			// table, with the same missing-file exit status 1 as the GUI path.
			if (cmd.hasOption("f")) {
				try {
					File f = new File(cmd.getOptionValue("f"));
					if (!f.exists()) {
						logger.log(Level.SEVERE, "{0} not exist", f.getAbsolutePath());
						System.exit(1);
					}
					if (cmd.hasOption("t")) {
						new QemuLogPanel().convertQemuLogToH2(f, null, null);
					} else if (cmd.hasOption("t2")) {
						new QemuLogPanel().convertQemuLogToH2_new(f, null, null);
					} else {
						new QemuLogPanel().convertQemuLogToH2_old(f, null, null);
					}
				} catch (SQLException ex) {
					Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Listeners receive the closing event before JFrame's exit-on-close handling runs, so the
		// geometry and divider are saved before the JVM exits.
		Setting setting = Setting.getInstance();
		setting.x = getX();
		setting.y = getY();
		setting.width = getWidth();
		setting.height = getHeight();
		setting.dividerLocation = qemuLogPanel.jSplitPane1.getDividerLocation();
		setting.save();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

}
