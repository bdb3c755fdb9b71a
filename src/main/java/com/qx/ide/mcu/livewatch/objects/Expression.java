package com.qx.ide.mcu.livewatch.objects;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.graphics.Image;

/**
 * Live watch expression which will be parsed and evaluated by gdb.
 */
public class Expression {

	// Expression types
	private static final String PATH_SEPARATOR = "."; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public static final String NORMAL_EXPRESSION = "0"; //$NON-NLS-1$
	public static final String PERIPHERAL = "1"; //$NON-NLS-1$
	public static final String PERIPHERAL_FIELD = "2"; //$NON-NLS-1$

	// Display formats
	public static final int FORMAT_DEFAULT = 0;
	public static final int FORMAT_HEX = 1;
	public static final int FORMAT_DEC = 2;
	public static final int FORMAT_OCTAL = 3;
	public static final int FORMAT_BINARY = 4;
	public static final int FORMAT_STRING = 5;
	/**
	 * Indexed by the FORMAT_* constants, so the order must match them; index 0 is the empty
	 * default.
	 */
	private static final String[] FormatNames = {
			EMPTY_STRING,
			"Hex", //$NON-NLS-1$
			"Dec", //$NON-NLS-1$
			"Octal", //$NON-NLS-1$
			"Binary", //$NON-NLS-1$
			"String" //$NON-NLS-1$
	};
	private int showFormat = FORMAT_DEFAULT;

	/** The expression string that evaluated. */
	private String expression;

	/** The parent expression. */
	private Expression parent;

	/** Variable name in gdb context, if it is not emtpy. */
	private String gdbVarName = EMPTY_STRING;

	/** The type of expression value. */
	private String type = EMPTY_STRING;

	/**
	 * Unlike the other string fields this starts as null until it is set.
	 */
	private String gdbPathExpression;

	/**
	 * The value of expression as returned from gdb.
	 */
	private String value = EMPTY_STRING;
	
	/**
	 * The memory address of expression.
	 */
	private String address = EMPTY_STRING;
	
	/** The number of children of expression value. */
	private int nrChildren = 0;
	
	/** The children expressions of expression value. */
	private ArrayList<Expression> children = new ArrayList<Expression>();
	
	/** Can the value be edited? */
	private boolean editable;
	
	/** Indicates whether any query was sent to gdb for the child expression. */
	private boolean pristine = true;	
	
	/**
	 *  Special Expression type for peripherals watch
	 */  
	private String expressionType;
	private IPeripheralObj peripheralObj;
	

	/**
	 * Construct Expression.
	 * @param expression
	 *            The expression string.
	 * @param parent
	 *            Parent entry if it has one, null if no parent.
	 */
	public Expression(String expression, Expression parent) {
		this.expression = expression;
		this.parent = parent;
		// New expressions are always normal until setPeripheralObj or setExpressionType changes
		// them.
		this.expressionType = Expression.NORMAL_EXPRESSION;
	}
	
	public int getFormat(){
		return showFormat;
	}
	
	public void setFormat(int Format){
		this.showFormat = Format;
	}
	
	public void setExpressionType(String expressionType){
		this.expressionType = expressionType;
	}
	public String getExpressionType(){
		return this.expressionType;
	}
	
	/**
	 * The type follows the object's class; any other IPeripheralObj implementation is stored but
	 * keeps the current type.
	 */
	public void setPeripheralObj(IPeripheralObj peripheralObj){
		if(peripheralObj instanceof PeripheralExpression){
			setExpressionType(Expression.PERIPHERAL);
		}else if(peripheralObj instanceof PeripheralFieldExpression){
			setExpressionType(Expression.PERIPHERAL_FIELD);
		}
		this.peripheralObj = peripheralObj;	
	}
	public IPeripheralObj getIPeripheralObj(){
		return this.peripheralObj;
	}


	public boolean isPeripheral(){
		if(expressionType.equals(Expression.PERIPHERAL))
			return true;
		return false;
	}
	public boolean isPeripheralField(){
		if(expressionType.equals(Expression.PERIPHERAL_FIELD))
			return true;
		return false;
	}
	public boolean isNormalExpression(){
		if(expressionType.equals(Expression.NORMAL_EXPRESSION))
			return true;
		return false;
	}
	
	public Image getPeripheralImage(){
		if(peripheralObj == null){
			return null;
		}
		return this.peripheralObj.getImage();
	}
	public String getPeripheralDescribe(){
		if(peripheralObj == null){
			// "None" is shown when no peripheral object is attached.
			return "None";
		}
		return this.peripheralObj.getDescribe();
	}

	

	/**
	 * Returns whether the type of the value is complex. Complex types include
	 * types like classes, structs, unions, arrays and templates.
	 * @return Whether the type is complex.
	 */
	public boolean isComplex() {
		// Depends only on the child count reported, not on whether the children list has been
		// filled.
		if (nrChildren > 0)
			return true;
		else
			return false;
	}

	public String getExpression() {
		return expression;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getAddress(){
		return address;
	}
	public void setAddress(String address){
		this.address = address;
	}

	/**
	 * @return The original valued returned from gdb.
	 */
	public String getNatureValue() {
		return value;
	}

	/**
	 * If "showFormat" not set, return value directly. Else return shown value.
	 */
	public String getValue() {
		String valueWithFormat = EMPTY_STRING;
		if (getFormat() == FORMAT_DEFAULT) {
			valueWithFormat = value;
		} else {
			// Example: value "10" with FORMAT_HEX gives "10(Hex)". setFormat has no range check,
			// so a format outside 0..5 throws here.
			valueWithFormat = value + "(" + FormatNames[getFormat()] + ")"; //$NON-NLS-1$
		}

		return valueWithFormat;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setNumChildren(int nrChildren) {
		this.nrChildren = nrChildren;
	}

	public int getNumChildren() {
		return nrChildren;
	}

	public ArrayList<Expression> getExpressions() {
		return children;
	}

	public Expression getParent() {
		return parent;
	}

	public String getGdbVarName() {
		return gdbVarName;
	}

	public boolean inGdbContext() {
		return !gdbVarName.equals(EMPTY_STRING);
	}

	public void setGdbVarName(String gdbVarName) {
		this.gdbVarName = gdbVarName;
	}

	public void addChildExpression(Expression childExpr) {
		children.add(childExpr);
	}

	public String getGdbPathExpression() {
		return gdbPathExpression;
	}

	public void setGdbPathExpression(String gdbPathExpression) {
		this.gdbPathExpression = gdbPathExpression;
	}


	public boolean isPristine() {
		return pristine;
	}

	public void setPristine(boolean pristine) {
		this.pristine = pristine;
	}

	/**
	 * Clears gdb state and detaches from the parent; the expression string, format, expression
	 * type, peripheral object, editable flag and gdb path expression are kept.
	 */
	public void reset() {
		parent = null;
		gdbVarName = EMPTY_STRING;
		type = EMPTY_STRING;
		value = EMPTY_STRING;
		address = EMPTY_STRING;
		nrChildren = 0;
		children.clear();
		pristine = true;
	}
	
	/**
	 * Whether this is still in context.
	 * @return true if this exist in context.
	 */
	public boolean inContext() {
		// Same test as inGdbContext: a gdb variable object name has been assigned.
		return !gdbVarName.isEmpty();
	}

	/**
	 * Search for a child having the gdbVarName named "childName".
	 * Large arrays are split into blocks of 100 elements.
	 */
	private Expression findChild(Expression expr, String childName) {

		// Large arrays hold blocks; element i sits in block i/100 at position i%100, so index 250
		// is block 2, position 50. Only the last dot-separated segment of childName is used as the
		// index.
		if (expr instanceof ArrayExpression && expr.getNumChildren() > 100) {

			String[] segs = childName.split("\\.");

			String indexStr = segs[segs.length - 1];
			try {
				int index = Integer.parseInt(indexStr);
				int blockNr = index / 100;
				// Negative or out-of-range indices give null instead of throwing; -150 yields
				// block -1, -5 yields position -5.
				if (blockNr < 0 || blockNr >= expr.getExpressions().size()) {
					return null;
				}

				Expression arrBlock = expr.getExpressions().get(blockNr);

				int blockIndex = index % 100;
				if (blockIndex < 0 || blockIndex >= arrBlock.getExpressions().size()) {
					return null;
				}

				return arrBlock.getExpressions().get(blockIndex);
				
			} catch (NumberFormatException e) {
				// A non-numeric last segment means no match.
				return null;
			}

		} else {
			// Small arrays and all other types match on the full gdb variable name exactly.
			Iterator<Expression> it = expr.getExpressions().iterator();
			while (it.hasNext()) {
				Expression tmp = it.next();
				if (tmp.getGdbVarName().equals(childName)) {
					return tmp;
				}
			}
			return null;
		}

	}

	/**
	 * find expression with specified gdb variable object name or gdb expression by the virtual
	 * variable object.
	 * @param path - gdb variable object name or gdb expression of the
	 *         specified variable object
	 * @return the expression needed to find, return null if not found or error.
	 */
	public Expression findExpression(String path) {

		// Descends one dot-separated segment at a time. Example: gdbVarName "var1" and path
		// "var1.a.b" look up child "var1.a", then "var1.a.b" below it.
		Expression found = null;

		/* is the variable expression object itself */
		if (path.equals(gdbVarName)) {
			found = this;

		} else if (path.startsWith(gdbVarName + PATH_SEPARATOR)) {
			found = this;
			String[] pathSeg = path.split("\\.");
			int pathSegCtr = 1;
			String name = pathSeg[0];
			while (path.contains(PATH_SEPARATOR)) {
				name += PATH_SEPARATOR + pathSeg[pathSegCtr];
				found = findChild(found, name);
				if (found == null) {
					return found;
				}
				// Dropping one segment per step bounds the loop to the number of dots in the
				// original path.
				path = path.substring(path.indexOf(PATH_SEPARATOR) + 1);
				pathSegCtr++;
			}
		}

		// Null when the path does not start with this expression's name or a step finds no child.
		return found;
	}
}
