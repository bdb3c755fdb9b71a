/*
 * Stand-in for Eclipse CDT's MIVarCreateInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-create.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarCreateInfo extends MIInfo {

	public MIVarCreateInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public String getName() {
		return getString("name"); //$NON-NLS-1$
	}

	public String getType() {
		return getString("type"); //$NON-NLS-1$
	}

	public String getValue() {
		return getString("value"); //$NON-NLS-1$
	}

	public int getNumChildren() {
		return number(getString("numchild")); //$NON-NLS-1$
	}
}
