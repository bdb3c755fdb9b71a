package com.qx.ide.mcu.livewatch.objects;

/**
 * A block of up to 100 elements of a large array, shown as [from..to] below the array.
 */
public class ArrayBlock extends Expression {

	private int fromIndex;
	private int toIndex;

	public ArrayBlock(String name, Expression parent, int from, int to) {
		super(name, parent);
		this.fromIndex = from;
		this.toIndex = to;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}
}
