/*
 * Stand-in for the QX IDE's tools install (qxtools), which is not available here.
 * The folder of the peripheral definitions is read from the system property "qx.peripheralsDefPath".
 */
package qxtools;

import java.io.File;

public class QXTOOLS {
	public static final String PERIPHERALS_DEF_PATH_PROPERTY = "qx.peripheralsDefPath"; //$NON-NLS-1$

	/** @return the folder of the peripheral definitions, ending in a separator, or "" when none is set */
	public static String getperipheralsDefPath() {
		String path = System.getProperty(PERIPHERALS_DEF_PATH_PROPERTY, ""); //$NON-NLS-1$
		if (path.isEmpty() || path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}
}
