/*
 * Stand-in for Eclipse CDT's MIVar (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * One variable object of a -var-list-children answer (a child tuple).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVar {
	private final Map<?, ?> child;

	public MIVar(Map<?, ?> child) {
		this.child = child;
	}

	public String getVarName() {
		return MIInfo.text(child, "name"); //$NON-NLS-1$
	}

	public String getExp() {
		return MIInfo.text(child, "exp"); //$NON-NLS-1$
	}

	public String getType() {
		return MIInfo.text(child, "type"); //$NON-NLS-1$
	}

	public int getNumChild() {
		return MIInfo.number(MIInfo.text(child, "numchild")); //$NON-NLS-1$
	}
}
