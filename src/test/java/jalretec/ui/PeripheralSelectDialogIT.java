/*
 * Exercises PeripheralSelectDialog as the Expressions-view command opens it. Its tree lists the
 * current chip's peripherals with their registers. The text filter keeps the peripherals that have
 * a matching register and highlights those registers, and a chip type without definitions gives an
 * empty tree. The first test also watches the platform log and the thread list, so a logged error
 * or a "pool-" thread left over from the filter's delay fails it. Results are gathered in lists
 * inside the dialog callback and asserted only after the dialog has closed.
 */
package jalretec.ui;

import static com.qx.ide.mcu.livewatch.UiTestSupport.find;
import static com.qx.ide.mcu.livewatch.UiTestSupport.pressButton;
import static com.qx.ide.mcu.livewatch.UiTestSupport.settle;
import static com.qx.ide.mcu.livewatch.UiTestSupport.texts;
import static com.qx.ide.mcu.livewatch.UiTestSupport.waitUntil;
import static com.qx.ide.mcu.livewatch.UiTestSupport.whileOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.qx.debug.chipTypes.ChipTypeGetter;

public class PeripheralSelectDialogIT {
	static final String TO_EXPRESSIONS_VIEW = "jalretec.commands.addPeripheralToExpressionView";

	/**
	 * Runs a command by id through the workbench handler service. Any exception becomes an
	 * AssertionError so that lambdas can call it, and PeripheralCommandsIT uses it too.
	 */
	public static void execute(String commandId) {
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * An interruption becomes an AssertionError, so callers need not declare InterruptedException.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void pickerShowsChipPeripheralsWithRegistersAndFilterKeepsPeripheralOfMatchingRegister() throws Exception {
		List<String> peripherals = new ArrayList<>();
		List<String> tim2Registers = new ArrayList<>();
		List<String> filtered = new ArrayList<>();
		List<Object> highlight = new ArrayList<>();
		// Snapshot of live threads, so that only threads started during the test are checked when
		// waiting for "pool-" threads to end.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		List<String> errors = new CopyOnWriteArrayList<>();
		// A CopyOnWriteArrayList because log listeners may be called from threads other than the
		// test's.
		ILogListener logListener = (status, plugin) -> errors.add(status.getMessage() + " " + status.getException());
		Platform.addLogListener(logListener);
		whileOpen(PeripheralSelectDialog.class, dialog -> {
			Tree tree = find(dialog.getShell(), Tree.class);
			peripherals.addAll(texts(tree.getItems()));
			pressButton(dialog.getShell(), "ExpandAll");
			tim2Registers.addAll(texts(tree.getItem(3).getItems()));

			// The lowercase "cnt" must match register CNT. The filter applies after a delay, so
			// the wait is for TIM2 to be the only top-level item and to be expanded.
			find(dialog.getShell(), Text.class).setText("cnt");
			waitUntil(() -> tree.getItemCount() == 1 && tree.getItem(0).getExpanded());
			TreeItem tim2 = tree.getItem(0);
			filtered.add(tim2.getText());
			for (TreeItem register : tim2.getItems()) {
				if (register.getText().equals("CNT") || register.getText().equals("ARR")) {
					// Records CNT and ARR with their background colours; CNT must be (255, 255,
					// 200) and ARR must not, so only matching registers are highlighted.
					highlight.add(register.getText() + "=" + register.getBackground(0).getRGB());
				}
			}
			// CollapseAll must collapse the filtered TIM2, which is recorded as "false".
			pressButton(dialog.getShell(), "CollapseAll");
			filtered.add(String.valueOf(tim2.getExpanded()));
			// closed once the filter's delay has passed, before its filtering reached the display thread
			find(dialog.getShell(), Text.class).setText("gpio");
			sleep(400);
			pressButton(dialog.getShell(), "Cancel");
		}, () -> execute(TO_EXPRESSIONS_VIEW));
		// the filter's delay thread ends with the dialog
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.allMatch(thread -> threadsBefore.contains(thread) || !thread.getName().startsWith("pool-")));
		// Lets queued display work run before the log listener is removed, so an error logged by
		// the late filtering is still caught.
		settle();
		Platform.removeLogListener(logListener);
		assertEquals(List.of(), errors);

		assertEquals(List.of("GPIOA", "GPIOB", "USART1", "TIM2"), peripherals);
		assertEquals(List.of("CR1", "CR2", "SMCR", "DIER", "SR", "EGR", "CCMR1", "CCMR2", "CCER", "CNT", "PSC", "ARR"),
				tim2Registers);
		assertEquals(List.of("TIM2", "false"), filtered);
		assertTrue(highlight.contains("CNT=" + new RGB(255, 255, 200)), highlight.toString());
		assertTrue(highlight.stream().noneMatch(h -> h.equals("ARR=" + new RGB(255, 255, 200))), highlight.toString());
	}

	@Test
	public void chipWithoutDefinitionsGivesAnEmptyList() throws Exception {
		// Set before the dialog opens; the tree must hold 0 items both at first and after
		// filtering "GPIO", and the finally restores STM32F407.
		System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "QX-NONE");
		List<Integer> counts = new ArrayList<>();
		try {
			whileOpen(PeripheralSelectDialog.class, dialog -> {
				Tree tree = find(dialog.getShell(), Tree.class);
				counts.add(tree.getItemCount());
				find(dialog.getShell(), Text.class).setText("GPIO");
				settle();
				counts.add(tree.getItemCount());
				pressButton(dialog.getShell(), "Cancel");
			}, () -> execute(TO_EXPRESSIONS_VIEW));
		} finally {
			System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "STM32F407");
		}
		assertEquals(List.of(0, 0), counts);
	}
}
