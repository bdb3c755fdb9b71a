/*
 * Holds the localized labels for the live watch actions; the static block fills each public static
 * String field from the bundle named by BUNDLE_NAME, matching keys to field names.
 */
package com.qx.ide.mcu.livewatch.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name; each field below needs a key of the same name in that bundle.
	 */
	private static final String BUNDLE_NAME = "com.qx.ide.mcu.livewatch.actions.messages"; //$NON-NLS-1$

	public static String NumberFormatAction_binary;

	public static String NumberFormatAction_decimal;

	public static String NumberFormatAction_default;

	public static String NumberFormatAction_hex;

	public static String NumberFormatAction_octal;

	public static String NumberFormatAction_string;

	public static String NumberFormatMenu_numberFormat;

	public static String RemoveAction_remove;

	public static String RemoveAllAction_removeAll;

	public static String UpdataOnceAction;

	public static String StartStopRefresh_Start ;

	public static String StartStopRefresh_Stop;

	public static String AddToGraphViewAction;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
