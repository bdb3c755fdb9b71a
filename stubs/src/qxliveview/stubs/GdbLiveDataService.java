/*
 * Stand-in for the debug launch's live-data service (the implementation of IGDBLiveDataService): every call is handed
 * on to one real `gdb --interpreter=mi2`, in non-stop mode with mi-async, so values are read while the target runs.
 * Calls may come from several threads at once: each command carries a token and waits for the answer with it.
 */
package qxliveview.stubs;

import ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata.IGDBLiveDataService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarInfoPathExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public class GdbLiveDataService implements IGDBLiveDataService {
	private static final Map<String, String> FORMATS = Map.of("NATURAL.Format", "natural", "HEX.Format", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"hexadecimal", "DECIMAL.Format", "decimal", "OCTAL.Format", "octal", "BINARY.Format", "binary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private final Process gdb;
	private final Writer toGdb;
	private final Map<Integer, CompletableFuture<MIRecord>> answers = new ConcurrentHashMap<>();
	private final AtomicInteger nextToken = new AtomicInteger(1);
	private volatile boolean registered = true;

	/**
	 * Starts GDB on the program, in non-stop mode.
	 * 
	 * @param events gets GDB's exec-async records (*stopped, *running), and null once GDB has exited
	 */
	public GdbLiveDataService(File program, Consumer<MIRecord> events) throws IOException {
		gdb = new ProcessBuilder("gdb", "--nx", "--quiet", "--interpreter=mi2", program.getPath()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.redirectErrorStream(true).start();
		toGdb = new OutputStreamWriter(gdb.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> read(events), "GDB/MI reader " + program.getName()); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
		command("-gdb-set non-stop on"); //$NON-NLS-1$
		command("-gdb-set mi-async on"); //$NON-NLS-1$
	}

	private void read(Consumer<MIRecord> events) {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(gdb.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				MIRecord record = MIRecord.parse(line);
				if (record == null) {
					continue;
				}
				if (record.kind == '^' && record.token != null) {
					CompletableFuture<MIRecord> answer = answers.remove(record.token);
					if (answer != null) {
						answer.complete(record);
					}
				} else if (record.kind == '*') {
					events.accept(record);
				}
			}
		} catch (IOException e) {
			// GDB is gone
		}
		registered = false;
		answers.values().forEach(answer -> answer.complete(null));
		events.accept(null);
	}

	/** Sends a command and waits for its answer; null when GDB did not answer. */
	MIRecord command(String command) {
		CompletableFuture<MIRecord> answer = new CompletableFuture<>();
		int token = nextToken.getAndIncrement();
		answers.put(token, answer);
		try {
			synchronized (toGdb) {
				toGdb.write(token + command + "\n"); //$NON-NLS-1$
				toGdb.flush();
			}
			return answer.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			answers.remove(token);
			return null;
		}
	}

	/** Sends a command and waits for its answer; null when GDB did not answer or answered an error. */
	private MIRecord done(String command) {
		MIRecord record = command(command);
		return record == null || record.isError() ? null : record;
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Asks GDB to exit, which ends the program; does not wait. */
	void exit() {
		new Thread(() -> {
			command("-gdb-exit"); //$NON-NLS-1$
			gdb.destroy();
		}).start();
	}

	@Override
	public boolean isRegistered() {
		return registered;
	}

	@Override
	public MIVarCreateInfo createVar(String expression) {
		MIRecord record = done("-var-create - @ " + quote(expression)); //$NON-NLS-1$
		return record == null ? null : new MIVarCreateInfo(false, record.results);
	}

	@Override
	public MIVarUpdateInfo updateVar(String varName) {
		MIRecord record = done("-var-update --all-values " + varName); //$NON-NLS-1$
		return record == null ? null : new MIVarUpdateInfo(false, record.results);
	}

	@Override
	public MIVarListChildrenInfo listVarChildren(String varName, int from, int to) {
		String range = from == 0 && to == 0 ? "" : " " + from + " " + to; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MIRecord record = done("-var-list-children --all-values " + varName + range); //$NON-NLS-1$
		return record == null ? null : new MIVarListChildrenInfo(false, record.results);
	}

	@Override
	public String evaluateVarExpression(String varName) {
		MIRecord record = done("-var-evaluate-expression " + varName); //$NON-NLS-1$
		return record == null ? null : record.get("value"); //$NON-NLS-1$
	}

	@Override
	public MIVarShowAttributesInfo showVarAttributes(String varName) {
		MIRecord record = done("-var-show-attributes " + varName); //$NON-NLS-1$
		return record == null ? null : new MIVarShowAttributesInfo(false, record.results);
	}

	@Override
	public MIVarInfoPathExpressionInfo infoVarPathExpression(String varName) {
		MIRecord record = done("-var-info-path-expression " + varName); //$NON-NLS-1$
		return record == null ? null : new MIVarInfoPathExpressionInfo(false, record.results);
	}

	@Override
	public String evaluateExpression(String expression) {
		MIRecord record = done("-data-evaluate-expression " + quote(expression)); //$NON-NLS-1$
		return record == null ? null : record.get("value"); //$NON-NLS-1$
	}

	@Override
	public MIVarAssignInfo assignVar(String varName, String expression) {
		MIRecord record = command("-var-assign " + varName + " " + quote(expression)); //$NON-NLS-1$ //$NON-NLS-2$
		return record == null ? null : new MIVarAssignInfo(record.isError(), record.results);
	}

	@Override
	public MIVarSetFormatInfo setFormatVar(String varName, String format) {
		MIRecord record = done("-var-set-format " + varName + " " + FORMATS.getOrDefault(format, "natural")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return record == null ? null : new MIVarSetFormatInfo(false, record.results);
	}

	@Override
	public void deleteVar(String varName) {
		command("-var-delete " + varName); //$NON-NLS-1$
	}
}
