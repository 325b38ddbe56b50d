/*
 * Parses the lines of one log record into the values of one insert and adds them to a shared
 * PreparedStatement batch, running as a pool task. The tasks of one conversion share stmt, the
 * progress bars, the allCode map and the static code cache. The lock on stmt keeps each record's
 * parameters and its addBatch together. noOfPending falls by one when a task ends, however it
 * ends.
 */
package hk.rennevik.qemulogpanel;

import hk.rennevik.javalib.CommonLib;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tongfei.progressbar.ProgressBar;

/**
 * One record of the QEMU log, the lines up to and including its " x28" line, parsed and added to
 * the insert batch that convertQemuLogToH2 prepared.
 */
public class MyThread implements Runnable {

	public static Pattern p = Pattern.compile("\\[(.*)\\]");
	/**
	 * Takes the first 0x number after "addr" and the first after " value" on a memory_region line.
	 */
	static Pattern r = Pattern.compile(".*addr (0x[0-9a-fA-F]+).* value (0x[0-9a-fA-F]+).*");
	/**
	 * The first two runs of digits after the prefix, split by non-digits, give the request number
	 * and the level.
	 */
	static Pattern irq = Pattern.compile("(\\d+)\\D+(\\d+)");
	// The last code seen at each pc, shared by all tasks of one conversion.
	static ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<>();

	long pc;
	long sequence;
	ArrayList<String> lines;
	ProgressBar[] pbs;
	long lineNo;
	/**
	 * C source keyed by instruction address; only this record's pc is looked up.
	 */
	ConcurrentHashMap<Long, SourceData> allCode;
	PreparedStatement stmt;
	AtomicLong noOfPending;

	public MyThread(long pc, long sequence, ArrayList<String> lines, ProgressBar[] pbs, long lineNo, ConcurrentHashMap<Long, SourceData> allCode, PreparedStatement stmt, AtomicLong noOfPending) {
		this.pc = pc;
		this.sequence = sequence;
		this.lines = lines;
		this.pbs = pbs;
		this.lineNo = lineNo;
		this.allCode = allCode;
		this.stmt = stmt;
		this.noOfPending = noOfPending;
	}

	@Override
	public void run() {
		try {
			boolean interrupt = false;
			// The -1, false and null defaults are what gets stored when a record has no interrupt,
			// memory access or irq request.
			long cause = -1;
			String desc = null;
			String code = null;
			String memOperation = null;
			boolean memRead = false;
			long memAddr = -1;
			long memValue = -1;
			boolean irqRequest = false;
			int irqRequestNo = -1;
			int irqRequestLevel = -1;
			ArrayList<String> values = new ArrayList<>();
			for (String line : lines) {
				if (line.startsWith("sifive_plic_irq_request")) {
					irqRequest = true;
					Matcher m = irq.matcher(line.substring("sifive_plic_irq_request".length()));
					m.find();
					irqRequestNo = Integer.parseInt(m.group(1));
					irqRequestLevel = Integer.parseInt(m.group(2));
				} else if (line.startsWith("riscv_cpu_do_interrupt")) {
					interrupt = true;
					// Everything up to the first colon is cut and the rest is split on commas.
					// cause is the text after the colon in field 2, and desc is the text after "="
					// in field 5.
					String temp[] = line.replaceFirst("^.*?:", "").split(",");
					cause = CommonLib.string2long(temp[2].split(":")[1].trim());
					desc = temp[5].split("=")[1].trim();
				} else if (line.startsWith("0x")) {
					// A line starting with 0x is taken as the instruction; a later such line in
					// the same record replaces an earlier one.
					code = line;
				} else if (line.startsWith("memory_region")) {
					memOperation = line;
					Matcher m = r.matcher(line);
					m.find();
					memAddr = CommonLib.string2long(m.group(1));
					memValue = CommonLib.string2long(m.group(2));
					// True when the line contains "read" anywhere in it.
					memRead = line.contains("read");
				} else if (!QemuLogPanel.isSkippedLine(line)) {
					// Words alternate name and value, so the odd-index words are the values: "a 1
					// b 0x2" adds "0x1" and "0x2". How many values there are decides which
					// parameter number code gets below.
					String[] words = line.trim().split(" +");
					for (int x = 1; x < words.length; x += 2) {
						values.add(words[x].startsWith("0x") ? words[x] : "0x" + words[x]);
					}
				}
			}
			// A record without its own code line reuses the last code stored for the same pc by
			// any task, or null if none has been stored yet.
			if (code == null) {
				code = cache.get(pc);
			} else {
				cache.put(pc, code);
			}
			SourceData cCode = allCode.get(pc);
			// stmt is shared by all tasks, so setting the parameters and calling addBatch must
			// happen under one lock, or another task's values could be mixed in.
			synchronized (stmt) {
				int x = 1;
				// The parameter order must match the columns of the prepared insert. With two
				// register values, sequence is 1, interrupt 2, cause 3, desc 4, the values 5 and
				// 6, and code 7.
				stmt.setLong(x++, sequence);
				stmt.setBoolean(x++, interrupt);
				stmt.setLong(x++, cause);
				stmt.setString(x++, desc);
				for (String value : values) {
					stmt.setString(x++, value);
				}
				stmt.setString(x++, code);
				stmt.setBoolean(x++, memOperation != null);
				stmt.setString(x++, memOperation);
				stmt.setBoolean(x++, memRead);
				stmt.setLong(x++, memAddr);
				stmt.setLong(x++, memValue);
				stmt.setString(x++, cCode == null ? null : cCode.code);
				stmt.setBoolean(x++, irqRequest);
				stmt.setInt(x++, irqRequestNo);
				stmt.setInt(x++, irqRequestLevel);
				stmt.addBatch();
				// The batch is sent when sequence is 99,999, 199,999 and so on; rows added after
				// the last send stay in the batch.
				if ((sequence + 1) % 100000 == 0) {
					stmt.executeBatch();
				}
			}
			// Pool threads are named pool-N-thread-M, M counting from 1.
			String name = Thread.currentThread().getName();
			// For example, "pool-1-thread-3" with two bars gives (3 - 1) % 2 = 0, the first bar,
			// which is moved to this record's line number.
			pbs[(Integer.parseInt(name.substring(name.lastIndexOf('-') + 1)) - 1) % pbs.length].stepTo(lineNo);
		} catch (SQLException ex) {
			Logger.getLogger(MyThread.class.getName()).log(Level.SEVERE, null, ex);
			// Any SQL failure ends the whole process with status 1.
			System.exit(1);
		} finally {
			// Also runs when parsing throws a runtime exception, so the pending count still falls.
			noOfPending.decrementAndGet();
		}
	}
}
