/*
 * Stand-in for Eclipse CDT's MIVarShowAttributesInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-show-attributes.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarShowAttributesInfo extends MIInfo {

	public MIVarShowAttributesInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public boolean isEditable() {
		return "editable".equals(getString("attr")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
