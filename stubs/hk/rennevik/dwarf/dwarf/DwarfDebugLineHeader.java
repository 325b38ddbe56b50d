/*
 * Stand-in for the maker's hk.rennevik.dwarf library, which no registry serves: one line-number
 * program of .debug_line (versions 2 to 4), its file table and the rows that it emits.
 */
package hk.rennevik.dwarf.dwarf;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DwarfDebugLineHeader {

	public static class FileEntry {
		public File file;

		FileEntry(File file) {
			this.file = file;
		}
	}

	/** Indexed by the file number that the rows carry; entry 0 is the unit's own source. */
	public ArrayList<FileEntry> filenames = new ArrayList<>();
	public ArrayList<DwarfLine> lines = new ArrayList<>();

	DwarfDebugLineHeader() {
	}

	/**
	 * Reads the program at the position of line. Paths are joined to their include directory and
	 * to the unit's compile directory.
	 */
	DwarfDebugLineHeader(ByteBuffer line, String name, String compDir) {
		int end = line.position() + 4 + line.getInt();
		int version = line.getShort();
		int programStart = line.getInt() + line.position();
		int minimumInstructionLength = line.get() & 0xff;
		if (version >= 4) {
			line.get(); // maximum_operations_per_instruction
		}
		line.get(); // default_is_stmt
		int lineBase = line.get();
		int lineRange = line.get() & 0xff;
		int opcodeBase = line.get() & 0xff;
		int[] opcodeLengths = new int[opcodeBase];
		for (int x = 1; x < opcodeBase; x++) {
			opcodeLengths[x] = line.get();
		}
		ArrayList<String> directories = new ArrayList<>();
		directories.add(compDir);
		for (String directory = DwarfLib.string(line); !directory.isEmpty(); directory = DwarfLib.string(line)) {
			directories.add(directory);
		}
		filenames.add(new FileEntry(join(compDir, name)));
		for (String filename = DwarfLib.string(line); !filename.isEmpty(); filename = DwarfLib.string(line)) {
			addFile(filename, line, directories);
		}

		line.position(programStart);
		long address = 0;
		long file = 1;
		long lineNo = 1;
		while (line.position() < end) {
			int opcode = line.get() & 0xff;
			if (opcode >= opcodeBase) {
				int adjusted = opcode - opcodeBase;
				address += (adjusted / lineRange) * minimumInstructionLength;
				lineNo += lineBase + adjusted % lineRange;
				lines.add(new DwarfLine(new BigInteger(Long.toUnsignedString(address)), file, lineNo));
			} else if (opcode == 0) {
				int length = (int) DwarfLib.uleb(line);
				int next = line.position() + length;
				int extended = line.get();
				if (extended == 1) {
					// DW_LNE_end_sequence: its row marks the first address past the sequence, not
					// an instruction, so it is not kept.
					address = 0;
					file = 1;
					lineNo = 1;
				} else if (extended == 2) {
					address = length == 9 ? line.getLong() : line.getInt() & 0xffffffffL;
				} else if (extended == 3) {
					addFile(DwarfLib.string(line), line, directories);
				}
				line.position(next);
			} else if (opcode == 1) {
				lines.add(new DwarfLine(new BigInteger(Long.toUnsignedString(address)), file, lineNo));
			} else if (opcode == 2) {
				address += DwarfLib.uleb(line) * minimumInstructionLength;
			} else if (opcode == 3) {
				lineNo += DwarfLib.sleb(line);
			} else if (opcode == 4) {
				file = DwarfLib.uleb(line);
			} else if (opcode == 8) {
				address += ((255 - opcodeBase) / lineRange) * minimumInstructionLength;
			} else if (opcode == 9) {
				address += line.getShort() & 0xffff;
			} else {
				// set_column, negate_stmt, set_basic_block, the prologue and epilogue flags,
				// set_isa and unknown opcodes change nothing that a row here keeps.
				for (int x = 0; x < opcodeLengths[opcode]; x++) {
					DwarfLib.uleb(line);
				}
			}
		}
	}

	private void addFile(String filename, ByteBuffer line, ArrayList<String> directories) {
		int index = (int) DwarfLib.uleb(line);
		String directory = index == 0 ? directories.get(0) : join(directories.get(0), directories.get(index)).getPath();
		DwarfLib.uleb(line); // modification time
		DwarfLib.uleb(line); // length
		filenames.add(new FileEntry(join(directory, filename)));
	}

	private static File join(String directory, String name) {
		File file = new File(name);
		return file.isAbsolute() || directory == null ? file : new File(directory, name);
	}
}
