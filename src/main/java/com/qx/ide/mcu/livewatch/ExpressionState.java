/*
 * Saves live-watch expressions to a text file in the plugin state location and reads them back.
 * Each line holds the expression, its type and a description, separated by commas. Loading
 * rebuilds an Expression per line, attaches a peripheral or peripheral-field object according to
 * the type, and ends the list with an empty Expression. The params methods create an empty file or
 * empty an existing one, and read or write no entries.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.livewatch.objects.Expression;
import com.qx.ide.mcu.livewatch.objects.PeripheralExpression;
import com.qx.ide.mcu.livewatch.objects.PeripheralFieldExpression;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class ExpressionState {

	private static final String STATE_SAVED_EXPR = "saved_expr.dat"; //$NON-NLS-1$
	private static final String STATE_PARAMS = "params.dat"; //$NON-NLS-1$

	/** Default constructor */
	public ExpressionState() {
	}

	public static void loadExpressions(ArrayList<Expression> expressions) {
		try {
			IPath stateLocation = Activator.getDefault().getStateLocation();
			File savedExpr = stateLocation.append(STATE_SAVED_EXPR).toFile();
			// A missing file is created empty, and the list then gets only the trailing empty
			// Expression.
			if (savedExpr.exists() == false) {
				savedExpr.createNewFile();
				expressions.add(new Expression(null, null));
				return;
			}
			try (BufferedReader in = new BufferedReader(new FileReader(
					savedExpr))) {
				String str;
				while ((str = in.readLine()) != null) {
					// the expression may hold commas, its type and description hold none
					String arry[] = str.split(",(?=[^,]*(,[^,]*)?$)");
					// Lines with fewer than two commas give fewer than three parts and are
					// skipped.
					if (arry.length != 3) {
						continue;
					}
					String expression = arry[0];
					String type = arry[1];
					String dstr = arry[2];

					// A type that matches none of the known constants keeps this plain expression.
					Expression expobj = new Expression(expression, null);
					if (type.equals(Expression.NORMAL_EXPRESSION)) {
						expobj = new Expression(expression, null);

					} else if (type.equals(Expression.PERIPHERAL)) {
						PeripheralExpression periobj = new PeripheralExpression(
								dstr, expression);

						expobj = new Expression(expression, null);
						expobj.setPeripheralObj(periobj);
					} else if (type.equals(Expression.PERIPHERAL_FIELD)) {
						// The description must be "peripheral.field", for example "P.F"; names
						// holding extra dots give more than two parts and the line is skipped.
						String[] field = dstr.split("\\.");
						if (field.length != 2) {
							continue;
						}
						String fieldName = field[1];
						String peripheralName = field[0];
						PeripheralFieldExpression periFieldobj = new PeripheralFieldExpression(
								fieldName, peripheralName, expression);

						expobj = new Expression(expression, null);
						expobj.setPeripheralObj(periFieldobj);

					}
					expressions.add(expobj);

				}
			}
		} catch (IOException exc) {
			// ignore
			exc.printStackTrace();
		}
		// The empty Expression is appended after a read error as well.
		expressions.add(new Expression(null, null));
	}

	public static void saveExpressions(List<Expression> exprs) {
		try {
			IPath stateLocation = Activator.getDefault().getStateLocation();
			File savedExpr = stateLocation.append(STATE_SAVED_EXPR).toFile();
			if (savedExpr.exists()) {
				savedExpr.delete();
			}
			try (BufferedWriter out = new BufferedWriter(
					new FileWriter(savedExpr))) {
				for (Iterator<Expression> iter = exprs.iterator(); iter
						.hasNext();) {
					Expression expr = iter.next();
					String e = expr.getExpression();
					// Entries with null or empty text are not written.
					if ((e == null) || (e.length() == 0))
						continue;
					String type = expr.getExpressionType();
					String dstr = expr.getPeripheralDescribe();
					// A null type or description is written as the text "null".
					String line = e + "," + type + "," + dstr;

					out.write(line);
					out.newLine();
				}
			}
		} catch (IOException exc) {
			// ignore
			exc.printStackTrace();
		}
	}

	/**
	 * Returns an empty list in every case; a missing file is created.
	 */
	public static List<String> loadParams() {
		List<String> params = new ArrayList<String>();
		try {
			IPath stateLocation = Activator.getDefault().getStateLocation();
			File savedParams = stateLocation.append(STATE_PARAMS).toFile();
			if (savedParams.exists() == false) {
				savedParams.createNewFile();
				return params;
			}

		} catch (Exception exc) {
			// ignore
		}
		return params;
	}

	/**
	 * The list's contents are not written: an existing file is left empty, and a missing one is
	 * not created.
	 */
	public static void saveParams(ArrayList<String> paramArray) {
		try {
			IPath stateLocation = Activator.getDefault().getStateLocation();
			File savedParams = stateLocation.append(STATE_PARAMS).toFile();
			if (savedParams.exists()) {
				savedParams.delete();
				savedParams.createNewFile();
				return;
			}

		} catch (Exception exc) {
			// ignore
		}
	}
}
