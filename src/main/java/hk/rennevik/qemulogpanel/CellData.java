/*
 * Holds one table cell as a pair of values and decides whether the pair differs. QEMU's hex
 * register text becomes a BigInteger when the cell is built. The simulator's value is kept raw and
 * is only turned into a number inside differs. text renders either value for both tables.
 */
package hk.rennevik.qemulogpanel;

import hk.rennevik.javalib.CommonLib;

import java.math.BigInteger;

/**
 * One cell of the table: the value that QEMU logged and the simulator's value for the same
 * column, null when there is none.
 */
public class CellData {

	public Object qemuValue;
	public Object simulatorValue;

	/**
	 * A register's "0x…" text becomes a BigInteger; other values stay as read.
	 */
	public CellData(Object qemuValue, Object simulatorValue) {
		// String.matches needs the whole text to match, so "0x" alone or "0x1f " with a trailing
		// space stays a String. Only the QEMU side is converted here.
		this.qemuValue = qemuValue instanceof String && ((String) qemuValue).matches("0x[0-9a-fA-F]+") ? CommonLib.string2BigInteger((String) qemuValue) : qemuValue;
		this.simulatorValue = simulatorValue;
	}

	/**
	 * True when both values are numbers and are not the same 64-bit value.
	 */
	public boolean differs() {
		BigInteger qemu = number(qemuValue);
		BigInteger simulator = number(simulatorValue);
		// Comparing longValue keeps only the low 64 bits, so two numbers that differ only above
		// bit 63 count as equal. A value that is not a number on either side means the cell never
		// differs.
		return qemu != null && simulator != null && qemu.longValue() != simulator.longValue();
	}

	/**
	 * Long and Integer widen to BigInteger; any other type, including other Number types, gives
	 * null. A String is trimmed first, and a NumberFormatException gives null, not a failure.
	 */
	private static BigInteger number(Object value) {
		if (value instanceof BigInteger) {
			return (BigInteger) value;
		} else if (value instanceof Long || value instanceof Integer) {
			return BigInteger.valueOf(((Number) value).longValue());
		} else if (value instanceof String) {
			try {
				return CommonLib.string2BigInteger(((String) value).trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * A BigInteger as "0x" and 16 hex digits, as the log prints a register; anything else as it is.
	 */
	static String text(Object value) {
		if (value instanceof BigInteger) {
			// For example, BigInteger 0x60 becomes "0x0000000000000060"; a value wider than 16
			// digits prints all of its digits.
			return String.format("0x%016x", value);
		}
		return value == null ? "" : String.valueOf(value);
	}
}
