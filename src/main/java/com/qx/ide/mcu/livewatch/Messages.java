/*
 * Holds the localized strings for the live expressions view's column headers and value labels;
 * when the class loads, NLS fills each public static field from the messages bundle by matching
 * field names to keys.
 */
package com.qx.ide.mcu.livewatch;

import org.eclipse.osgi.util.NLS;

/**
 * 国际化资源配置文件
 * 
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.qx.ide.mcu.livewatch.messages"; //$NON-NLS-1$
	public static String ExprColumnLabelProvider_addNewExpression;
	public static String LiveExpressions_fail;
	public static String LiveExpressionsView_expression;
	public static String LiveExpressionsView_type;
	public static String LiveExpressionsView_value;
	public static String LiveExpressionsView_address;
	public static String ValueColumnLabelProvider_failedToEvaluateExpression;
	public static String ValueColumnLabelProvider_featureNotAvailable;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
