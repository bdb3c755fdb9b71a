/*
 * Stand-in for the debug launch's live-data service (ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata), which is not
 * available here: the GDB variable-object commands the Live Expressions view calls while the target runs. Each call
 * answers GDB's result, or null when GDB could not answer.
 */
package ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarInfoPathExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public interface IGDBLiveDataService {

	/** @return whether the service still serves its session */
	boolean isRegistered();

	/** Creates a floating variable object for the expression; null when GDB can't evaluate it. */
	MIVarCreateInfo createVar(String expression);

	MIVarUpdateInfo updateVar(String varName);

	/** Children of the variable object: all when from and to are both 0, else those in [from, to). */
	MIVarListChildrenInfo listVarChildren(String varName, int from, int to);

	/** @return the value of the variable object, or null */
	String evaluateVarExpression(String varName);

	MIVarShowAttributesInfo showVarAttributes(String varName);

	MIVarInfoPathExpressionInfo infoVarPathExpression(String varName);

	/** @return the value of the expression, or null on error */
	String evaluateExpression(String expression);

	/** Assigns the expression to the variable object; the answer tells an error. */
	MIVarAssignInfo assignVar(String varName, String expression);

	/** @param format NATURAL.Format, HEX.Format, DECIMAL.Format, OCTAL.Format, BINARY.Format or natural */
	MIVarSetFormatInfo setFormatVar(String varName, String format);

	void deleteVar(String varName);
}
