/*
 * Holds one C source line and an address it compiled to; MyThread looks these up by pc to fill the
 * cCode column.
 */
package hk.rennevik.qemulogpanel;

import java.io.File;

/**
 * One line of C source: an instruction address that it compiled to, its line number, its file and
 * its text.
 */
public class SourceData {

	public long address;
	public long line;
	public File file;
	public String code;

	public SourceData(long address, long line, File file, String code) {
		this.address = address;
		this.line = line;
		this.file = file;
		this.code = code;
	}
}
