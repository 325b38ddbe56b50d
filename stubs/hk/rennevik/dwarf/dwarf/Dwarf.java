/*
 * Stand-in for the maker's hk.rennevik.dwarf library, which no registry serves: the DWARF data of
 * one ELF file.
 */
package hk.rennevik.dwarf.dwarf;

import java.util.ArrayList;

public class Dwarf {

	public ArrayList<CompileUnit> compileUnits = new ArrayList<>();
}
