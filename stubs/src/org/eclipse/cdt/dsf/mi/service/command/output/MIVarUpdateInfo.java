/*
 * Stand-in for Eclipse CDT's MIVarUpdateInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-update: the changelist.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

public class MIVarUpdateInfo extends MIInfo {

	public MIVarUpdateInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public MIVarChange[] getMIVarChanges() {
		List<?> changes = getList("changelist"); //$NON-NLS-1$
		if (changes == null) {
			return new MIVarChange[0];
		}
		return changes.stream().map(change -> new MIVarChange((Map<?, ?>) change)).toArray(MIVarChange[]::new);
	}
}
