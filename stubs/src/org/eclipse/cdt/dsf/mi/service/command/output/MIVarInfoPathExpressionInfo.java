/*
 * Stand-in for Eclipse CDT's MIVarInfoPathExpressionInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of -var-info-path-expression.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarInfoPathExpressionInfo extends MIInfo {

	public MIVarInfoPathExpressionInfo(boolean error, Map<String, Object> results) {
		super(error, results);
	}

	public String getFullExpression() {
		return getString("path_expr"); //$NON-NLS-1$
	}
}
