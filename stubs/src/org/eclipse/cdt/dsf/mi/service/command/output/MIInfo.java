/*
 * Stand-in for Eclipse CDT's MIInfo (org.eclipse.cdt.dsf.mi.service.command.output); CDT is not on any reachable registry.
 * The answer of one GDB/MI command: whether GDB answered ^error, and the results of its record.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

public class MIInfo {
	private final boolean error;
	private final Map<String, Object> results;

	public MIInfo(boolean error, Map<String, Object> results) {
		this.error = error;
		this.results = results;
	}

	public boolean isError() {
		return error;
	}

	/** @return the named result when it is a string, else null */
	protected String getString(String name) {
		return text(results, name);
	}

	/** @return the named result when it is a list (a GDB/MI list), else null */
	protected List<?> getList(String name) {
		Object value = results.get(name);
		return value instanceof List ? (List<?>) value : null;
	}

	static String text(Map<?, ?> tuple, String name) {
		Object value = tuple.get(name);
		return value instanceof String ? (String) value : null;
	}

	static int number(String text) {
		return text == null ? 0 : Integer.parseInt(text);
	}
}
