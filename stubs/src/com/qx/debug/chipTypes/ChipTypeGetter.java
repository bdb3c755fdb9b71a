/*
 * Stand-in for the QX IDE's chip selection (com.qx.debug.chipTypes), which is not available here.
 * The current chip is read from the system property "qx.chipType".
 */
package com.qx.debug.chipTypes;

public class ChipTypeGetter {
	public static final String CHIP_TYPE_PROPERTY = "qx.chipType"; //$NON-NLS-1$
	private static final ChipTypeGetter instance = new ChipTypeGetter();

	public static ChipTypeGetter getInstance() {
		return instance;
	}

	public String getCurrentChipType() {
		return System.getProperty(CHIP_TYPE_PROPERTY, ""); //$NON-NLS-1$
	}
}
