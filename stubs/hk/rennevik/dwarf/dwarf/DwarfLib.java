/*
 * Stand-in for the maker's hk.rennevik.dwarf library, which no registry serves. It reads the
 * section headers of a little-endian ELF64 file and, from .debug_info, .debug_abbrev, .debug_str
 * and .debug_line, each compile unit's name and line-number program, for DWARF versions 2 to 4.
 */
package hk.rennevik.dwarf.dwarf;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DwarfLib {

	private static final Logger logger = Logger.getLogger(DwarfLib.class.getName());

	/**
	 * Returns one Dwarf for the ELF file that starts at offset in file, or an empty list when the
	 * file can't be read or is not such an ELF file.
	 */
	public static ArrayList<Dwarf> init(File file, long offset, boolean b) {
		ArrayList<Dwarf> dwarfs = new ArrayList<>();
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			ByteBuffer elf = ByteBuffer.wrap(bytes, (int) offset, bytes.length - (int) offset).slice().order(ByteOrder.LITTLE_ENDIAN);
			if (elf.getInt(0) != 0x464c457f || elf.get(4) != 2 || elf.get(5) != 1) {
				logger.log(Level.SEVERE, "{0} is not a little-endian ELF64 file", file.getAbsolutePath());
				return dwarfs;
			}
			HashMap<String, ByteBuffer> sections = sections(elf);
			Dwarf dwarf = new Dwarf();
			ByteBuffer info = sections.get(".debug_info");
			while (info != null && info.remaining() > 0) {
				int unitStart = info.position();
				int unitEnd = unitStart + 4 + info.getInt();
				int version = info.getShort();
				if (version < 2 || version > 4) {
					logger.log(Level.WARNING, "compile unit at {0} has DWARF version {1}, skipped", new Object[] { unitStart, version });
				} else {
					dwarf.compileUnits.add(compileUnit(info, sections));
				}
				info.position(unitEnd);
			}
			dwarfs.add(dwarf);
		} catch (IOException | RuntimeException ex) {
			logger.log(Level.SEVERE, "can't read the DWARF data of " + file.getAbsolutePath(), ex);
		}
		return dwarfs;
	}

	private static HashMap<String, ByteBuffer> sections(ByteBuffer elf) {
		int shoff = (int) elf.getLong(0x28);
		int shentsize = elf.getShort(0x3a);
		int shnum = elf.getShort(0x3c);
		int shstrndx = elf.getShort(0x3e);
		int names = (int) elf.getLong(shoff + shstrndx * shentsize + 0x18);
		HashMap<String, ByteBuffer> sections = new HashMap<>();
		for (int x = 0; x < shnum; x++) {
			int header = shoff + x * shentsize;
			if (elf.getInt(header + 4) == 8) {
				continue; // SHT_NOBITS, such as .bss, has no bytes in the file
			}
			String name = string(elf.position(names + elf.getInt(header)));
			int start = (int) elf.getLong(header + 0x18);
			int size = (int) elf.getLong(header + 0x20);
			sections.put(name, elf.slice(start, size).order(ByteOrder.LITTLE_ENDIAN));
		}
		return sections;
	}

	/**
	 * Reads the attributes of the unit's first entry, info standing after the version.
	 */
	private static CompileUnit compileUnit(ByteBuffer info, HashMap<String, ByteBuffer> sections) {
		ByteBuffer abbrev = sections.get(".debug_abbrev").position(info.getInt());
		int addressSize = info.get();
		long code = uleb(info);
		// Skips each other abbreviation: its tag, its children flag and its attribute and form
		// pairs up to the pair 0, 0.
		while (uleb(abbrev) != code) {
			uleb(abbrev);
			abbrev.get();
			while (uleb(abbrev) + uleb(abbrev) != 0) {
			}
		}
		uleb(abbrev);
		abbrev.get();
		CompileUnit cu = new CompileUnit();
		String compDir = null;
		long stmtList = -1;
		while (true) {
			int attribute = (int) uleb(abbrev);
			int form = (int) uleb(abbrev);
			if (attribute == 0 && form == 0) {
				break;
			}
			Object value = value(info, form, addressSize, sections);
			if (attribute == 0x03) {
				cu.DW_AT_name = (String) value;
			} else if (attribute == 0x1b) {
				compDir = (String) value;
			} else if (attribute == 0x10) {
				stmtList = (Long) value;
			}
		}
		ByteBuffer line = sections.get(".debug_line");
		cu.dwarfDebugLineHeader = stmtList == -1 || line == null ? new DwarfDebugLineHeader() : new DwarfDebugLineHeader(line.position((int) stmtList), cu.DW_AT_name, compDir);
		return cu;
	}

	private static Object value(ByteBuffer info, int form, int addressSize, HashMap<String, ByteBuffer> sections) {
		switch (form) {
		case 0x01: // DW_FORM_addr
			return addressSize == 8 ? info.getLong() : info.getInt() & 0xffffffffL;
		case 0x0b: // DW_FORM_data1
		case 0x0c: // DW_FORM_flag
			return info.get() & 0xffL;
		case 0x05: // DW_FORM_data2
			return info.getShort() & 0xffffL;
		case 0x06: // DW_FORM_data4
		case 0x17: // DW_FORM_sec_offset
			return info.getInt() & 0xffffffffL;
		case 0x07: // DW_FORM_data8
			return info.getLong();
		case 0x0d: // DW_FORM_sdata
			return sleb(info);
		case 0x0f: // DW_FORM_udata
			return uleb(info);
		case 0x19: // DW_FORM_flag_present
			return 1L;
		case 0x08: // DW_FORM_string
			return string(info);
		case 0x0e: // DW_FORM_strp
			return string(sections.get(".debug_str").position(info.getInt()));
		default:
			throw new IllegalArgumentException("unknown DWARF form 0x" + Integer.toHexString(form));
		}
	}

	static String string(ByteBuffer buffer) {
		int start = buffer.position();
		while (buffer.get() != 0) {
		}
		return new String(buffer.array(), buffer.arrayOffset() + start, buffer.position() - start - 1);
	}

	static long uleb(ByteBuffer buffer) {
		long value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = buffer.get();
			value |= (long) (b & 0x7f) << shift;
			if (b >= 0) {
				return value;
			}
		}
	}

	static long sleb(ByteBuffer buffer) {
		long value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = buffer.get();
			value |= (long) (b & 0x7f) << shift;
			if (b >= 0) {
				return shift < 57 && (b & 0x40) != 0 ? value | (-1L << (shift + 7)) : value;
			}
		}
	}
}
