/*
 * Marks array values, whose lookup past 100 children goes through 100-element blocks.
 */
package com.qx.ide.mcu.livewatch.objects;

public class ArrayExpression extends Expression {

	public ArrayExpression(String expression, Expression parent) {
		super(expression, parent);
	}

}
