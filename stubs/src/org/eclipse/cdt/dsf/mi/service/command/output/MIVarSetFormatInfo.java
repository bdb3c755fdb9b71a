/*
 * Stand-in for Eclipse CDT's MIVarSetFormatInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-set-format.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarSetFormatInfo extends MIInfo {

	public MIVarSetFormatInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public String getValue() {
		return getString("value"); //$NON-NLS-1$
	}
}
