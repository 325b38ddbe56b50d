/*
 * Stand-in for the maker's hk.rennevik.dwarf library, which no registry serves: one row of a
 * DWARF line-number program.
 */
package hk.rennevik.dwarf.dwarf;

import java.math.BigInteger;

public class DwarfLine {

	public BigInteger address;
	public long file_num;
	public long line_num;

	public DwarfLine(BigInteger address, long file_num, long line_num) {
		this.address = address;
		this.file_num = file_num;
		this.line_num = line_num;
	}
}
