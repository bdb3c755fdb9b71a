/*
 * Stand-in for Eclipse CDT's MIVarChange (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * One entry of the changelist of a -var-update answer.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarChange {
	private final Map<?, ?> change;

	public MIVarChange(Map<?, ?> change) {
		this.change = change;
	}

	public String getVarName() {
		return MIInfo.text(change, "name"); //$NON-NLS-1$
	}

	public String getValue() {
		return MIInfo.text(change, "value"); //$NON-NLS-1$
	}
}
