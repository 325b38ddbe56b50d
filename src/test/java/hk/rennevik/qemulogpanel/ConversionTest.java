/*
 * Runs the log conversion through MainFrame.main with different options and checks, through
 * Gui.query, the H2 database it leaves in the working directory. Every mode is checked with
 * assertConverted, so all modes must store the same rows. The single-threaded and -t2 modes store
 * register a5 as "96"; the MyThread modes store it as 0x-prefixed 16-digit hex. Other tests cover
 * the open button, extraction into rennevik.xml, a JVM limited to two processors and the kernel
 * fixture's C line table.
 */
package hk.rennevik.qemulogpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The conversions of ../qemu.log, four records cut from a real log: record 1 holds a memory read,
 * record 3 a timer interrupt. The kernel fixture stands in ../xv6-riscv.
 */
class ConversionTest {

	/**
	 * Relative to the working directory, as are the database, stopped.log and the split files.
	 */
	static final String LOG = "../qemu.log";

	/**
	 * What each conversion must store; registerA5 is x15/a5 of the memory record as the
	 * conversion writes it.
	 */
	static void assertConverted(String output, String registerA5) throws Exception {
		assertTrue(output.contains("db rows = 4"), output);
		// Only the memory record has a memAddr other than -1, which MyThread stores when a record
		// has no memory access, so the query yields one row. left(code, 29) keeps the address and
		// the instruction word.
		assertEquals(List.of("268435461 96 " + registerA5 + " 0x0000000080000050:  0ff7f793"),
				Gui.query("select memAddr || ' ' || memValue || ' ' || x15_a5 || ' ' || left(code, 29) from data where memAddr <> -1"));
		assertEquals(List.of("7 m_timer"), Gui.query("select interrupt_cause || ' ' || interrupt_desc from data where interrupt"));
		// Sorted by text, so the order does not depend on which thread inserted each row.
		assertEquals(List.of("  la sp, stack_top", "  while ((UART[5] & 0x20) == 0)", "{"), Gui.query("select cCode from data where cCode is not null order by cCode"));
	}

	@Test
	void convertsSingleThreaded() throws Exception {
		assertConverted(Gui.stdout(() -> MainFrame.main(new String[] { "-f", LOG })), "96");
		// The conversion must have closed the log, as seen in /proc/self/fd.
		assertFalse(Gui.isOpen(new File(LOG)));
	}

	/**
	 * The record whose pc is where the TB chain stopped is left out, even when it is the first.
	 */
	@Test
	void leavesOutTheRecordWhereTheChainStopped() throws Exception {
		// The prepended line names the first record's pc in brackets. The result goes to
		// stopped.log so the shared log is not changed.
		Files.writeString(Path.of("stopped.log"), "Stopped execution of TB chain before 0x7f5160000900 [0000000080000000] \n" + Files.readString(Path.of(LOG)));
		String output = Gui.stdout(() -> MainFrame.main(new String[] { "-f", "stopped.log" }));
		assertTrue(output.contains("db rows = 3"), output);
	}

	/**
	 * On two processors availableProcessors() - 2 is 0, and the pool still gets one thread.
	 */
	@Test
	void convertsWithMyThreadOnTwoProcessors() throws Exception {
		// A separate JVM is needed because the processor count is fixed at startup.
		// -XX:ActiveProcessorCount=2 makes availableProcessors() return 2 there.
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:ActiveProcessorCount=2",
				"-cp", System.getProperty("java.class.path"), MainFrame.class.getName(), "-f", LOG, "-t").redirectErrorStream(true).start();
		// Reading to the end of the stream waits until the child exits. stderr is merged into it,
		// so failures show up in the assertion message.
		assertConverted(new String(java.getInputStream().readAllBytes()), "0x0000000000000060");
	}

	@Test
	void convertsWithMyThreadAndExtractsIntoRennevikXml() throws Exception {
		assertConverted(Gui.stdout(() -> MainFrame.main(new String[] { "-f", LOG, "-t" })), "0x0000000000000060");

		File xml = new File("../riscv-simulator/rennevik.xml");
		xml.getParentFile().mkdirs();
		// The file must already hold the two empty container elements for -e to fill.
		Files.writeString(xml.toPath(), "<rennevik><fireInterrupts/><memoryHiJacks/></rennevik>");
		MainFrame.main(new String[] { "-e" });
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		// getTextContent joins the texts of the child elements with no separators, so the expected
		// strings are the stored fields run together.
		assertEquals("37m_timer", doc.getElementsByTagName("FireInterrupt").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagName("FireInterrupt").getLength());
		assertEquals("1true26843546196", doc.getElementsByTagName("MemoryHiJack").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagName("MemoryHiJack").getLength());
	}

	/**
	 * -t2 reads file0 and file1, which the commands that it prints cut from the log.
	 */
	@Test
	void convertsSplitFilesInTheWindow() throws Exception {
		Files.writeString(Path.of("file0"), "");
		Files.writeString(Path.of("file1"), "");
		// Only the lines starting with dd, tail, mv or truncate are kept, in the order they were
		// printed; all other output is dropped.
		String commands = Gui.stdout(() -> MainFrame.main(new String[] { "-f", LOG, "-t2" })).lines()
				.filter(line -> line.matches("^(dd|tail|mv|truncate) .*")).collect(Collectors.joining("\n"));
		// Given bash -c, the exit status is that of the last command in the joined script.
		assertEquals(0, new ProcessBuilder("bash", "-c", commands).inheritIO().start().waitFor());

		// -g also opens a window, and the count of its model must cover all four records.
		assertConverted(Gui.stdout(() -> MainFrame.main(new String[] { "-g", "-f", LOG, "-t2" })), "96");
		MainFrame frame = Gui.lastFrame();
		assertEquals(4, Gui.model(frame.qemuLogPanel).count);
		frame.dispose();
	}

	@Test
	void openButtonConvertsAndShowsTheLog() throws Exception {
		QemuLogPanel panel = new QemuLogPanel();
		JButton openButton = Gui.field(panel, "openButton");
		// The watcher starts before the click, because doClick does not return until the modal
		// chooser is closed.
		Gui.choose(new File(LOG));
		Gui.onEdt(openButton::doClick);
		// Loading ends after the click returns, so the test polls for the new model.
		Gui.waitFor(() -> panel.jTable1.getModel() instanceof MyTableModel);
		assertEquals(4, Gui.model(panel).getRowCount());
		assertFalse(Gui.isOpen(new File(LOG)));
		// Row 2's PC cell is a CellData whose QEMU value prints as 16 hex digits.
		assertEquals("0x0000000080000054", CellData.text(((CellData) panel.jTable1.getValueAt(2, Gui.model(panel).getColumnIndex("PC"))).qemuValue));
	}

	/**
	 * Each address of the kernel's line table, as readelf --debug-dump=decodedline lists them, maps
	 * to its line of start.S or main.c.
	 */
	@Test
	void mapsKernelAddressesToCSourceLines() {
		ConcurrentHashMap<Long, SourceData> allCode = new ConcurrentHashMap<>();
		QemuLogPanel.initKernelCodeCache(allCode, null);
		assertEquals(8 + 36, allCode.size());
		assertEquals("  la sp, stack_top", allCode.get(0x80000000L).code);
		assertEquals(8, allCode.get(0x8000002cL).line);
		SourceData sum = allCode.get(0x8000013cL);
		assertEquals(29, sum.line);
		assertEquals("    sum = add(sum, i);", sum.code);
		assertEquals(new File("../xv6-riscv/kernel/main.c").getAbsoluteFile(), sum.file.getAbsoluteFile());
		assertEquals("{", allCode.get(0x80000080L).code);
	}
}
