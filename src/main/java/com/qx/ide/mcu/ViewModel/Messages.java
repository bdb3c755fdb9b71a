/*
 * Holds localized strings: when the class loads, the static block fills each public static String
 * field from the named resource bundle.
 */
package com.qx.ide.mcu.ViewModel;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.qx.ide.mcu.ViewModel.messages"; //$NON-NLS-1$
	public static String AbstractQXIDEDebugView_debugger_update_job;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
