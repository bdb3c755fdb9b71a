/*
 * Stand-in for Eclipse CDT's MIVarAssignInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-assign.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarAssignInfo extends MIInfo {

	public MIVarAssignInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public String getValue() {
		return getString("value"); //$NON-NLS-1$
	}
}
