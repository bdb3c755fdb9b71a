/*
 * Part of the stand-in for the debug launch's live-data service: a small parser of GDB/MI output records
 * (token, kind, class and results; c-strings, tuples and lists), written for the records the stand-in reads.
 */
package qxliveview.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MIRecord {
	/** The command's token, or null for an asynchronous record. */
	final Integer token;
	/** '^' result, '*' exec-async, '=' notify-async. */
	final char kind;
	/** done, running, error, stopped, ... */
	final String resultClass;
	/** Each value is a String, a Map (tuple) or a List (list). */
	final Map<String, Object> results = new LinkedHashMap<>();

	private final String line;
	private int pos;

	private MIRecord(String line, int start, Integer token) {
		this.line = line;
		this.pos = start + 1;
		this.token = token;
		this.kind = line.charAt(start);
		this.resultClass = word();
		while (accept(',')) {
			String name = word();
			accept('=');
			results.put(name, value());
		}
	}

	/** @return the record, or null for a stream record, the prompt, or a line that is not GDB/MI */
	static MIRecord parse(String line) {
		int start = 0;
		while (start < line.length() && Character.isDigit(line.charAt(start))) {
			start++;
		}
		if (start == line.length() || "^*=".indexOf(line.charAt(start)) < 0) {
			return null;
		}
		try {
			return new MIRecord(line, start, start > 0 ? Integer.valueOf(line.substring(0, start)) : null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	boolean isError() {
		return "error".equals(resultClass); //$NON-NLS-1$
	}

	String get(String name) {
		Object value = results.get(name);
		return value instanceof String ? (String) value : null;
	}

	private boolean accept(char c) {
		if (pos < line.length() && line.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private String word() {
		int start = pos;
		while (pos < line.length() && ",={}[]\"".indexOf(line.charAt(pos)) < 0) {
			pos++;
		}
		return line.substring(start, pos);
	}

	private Object value() {
		if (accept('{')) {
			Map<String, Object> tuple = new LinkedHashMap<>();
			while (!accept('}')) {
				accept(',');
				String name = word();
				accept('=');
				tuple.put(name, value());
			}
			return tuple;
		}
		if (accept('[')) {
			List<Object> list = new ArrayList<>();
			while (!accept(']')) {
				accept(',');
				if ("\"{[".indexOf(line.charAt(pos)) < 0) {
					word(); // a list of results: name=value, the names repeat
					accept('=');
				}
				list.add(value());
			}
			return list;
		}
		return cString();
	}

	private String cString() {
		accept('"');
		StringBuilder text = new StringBuilder();
		while (line.charAt(pos) != '"') {
			char c = line.charAt(pos++);
			if (c == '\\') {
				c = line.charAt(pos++);
				if (c >= '0' && c <= '7') {
					int end = Math.min(pos + 2, line.length());
					c = (char) Integer.parseInt(line.substring(pos - 1, end), 8);
					pos = end;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			text.append(c);
		}
		pos++;
		return text.toString();
	}
}
