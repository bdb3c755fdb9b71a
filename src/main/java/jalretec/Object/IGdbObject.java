/*
 * Common shape of peripherals and fields: name, gdb expression, and whether children exist.
 */
package jalretec.Object;

public interface IGdbObject {

	public String getGDBExpression();
	public String getName();
	public boolean hasChildren();
}
