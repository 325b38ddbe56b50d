/*
 * Stand-in for the maker's hk.rennevik.dwarf library, which no registry serves: one unit of
 * .debug_info, with the name of its first entry and its line-number program.
 */
package hk.rennevik.dwarf.dwarf;

public class CompileUnit {

	public String DW_AT_name;
	public DwarfDebugLineHeader dwarfDebugLineHeader;
}
