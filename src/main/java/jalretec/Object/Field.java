/*
 * One register field of a peripheral; its gdb expression dereferences the parent's pointer
 * expression by member name, and it has no children.
 */
package jalretec.Object;

public class Field implements IGdbObject {
	private String name;
	private Peripheral parent;
	private String fGdbExpression;

	public Field(String fieldStr, Peripheral parent) {
		this.name = fieldStr;
		this.parent = parent;
		// For parent expression ((T*)0x40) and field CR this is ((T*)0x40)->CR; the parent must
		// already have built its expression, as Peripheral's constructor does before creating
		// fields.
		this.fGdbExpression = String.format("%s->%s",parent.getGDBExpression(),name);
	}

	public Peripheral getParent() {
		return parent;
	}
	@Override
	public String getGDBExpression() {
		return fGdbExpression;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasChildren(){
		return false;
	}
}
