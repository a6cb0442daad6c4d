/*
 * Gives enums a readable description alongside the ordinal every Java enum already has.
 */
package SaveState;

public interface DescribedEnum {
	public String getDesc();
	public int ordinal();
}
