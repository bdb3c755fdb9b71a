/*
 * Stand-in for Eclipse CDT's MIVarListChildrenInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-list-children: its children, in order.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

public class MIVarListChildrenInfo extends MIInfo {

	public MIVarListChildrenInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public MIVar[] getMIVars() {
		List<?> children = getList("children"); //$NON-NLS-1$
		if (children == null) {
			return new MIVar[0];
		}
		return children.stream().map(child -> new MIVar((Map<?, ?>) child)).toArray(MIVar[]::new);
	}
}
