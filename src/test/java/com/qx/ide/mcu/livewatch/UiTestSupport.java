package com.qx.ide.mcu.livewatch;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

/** Helpers of the workbench tests, all on the display thread. */
public class UiTestSupport {

	/** Runs the event loop until the condition holds; fails after 30 s. */
	public static void waitUntil(BooleanSupplier condition) {
		// Must run on the display thread; elsewhere getCurrent returns null.
		Display display = Display.getCurrent();
		// The deadline is 30000 ms; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// When no event is pending, a 20 ms timer wakes the sleep, so the condition is checked
			// again at least every 20 ms even if nothing else posts events.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	/** Runs the event loop for a while. */
	public static void settle() {
		// 300 ms of event processing.
		long end = System.currentTimeMillis() + 300;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** @return the first control of that type below the parent, depth first */
	public static <T extends Control> T find(Composite parent, Class<T> type) {
		// Pre-order: a child is checked, then searched, before its next sibling; returns null when
		// nothing matches.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void pressButton(Shell shell, String label) {
		for (Control control : allControls(shell)) {
			// The first button with exactly that label gets a Selection event sent straight to its
			// listeners.
			if (control instanceof Button && label.equals(((Button) control).getText())) {
				control.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no button " + label);
	}

	private static List<Control> allControls(Composite parent) {
		// Collects all descendants, not the parent itself.
		List<Control> controls = new ArrayList<>(Arrays.asList(parent.getChildren()));
		for (Control child : parent.getChildren()) {
			if (child instanceof Composite) {
				controls.addAll(allControls((Composite) child));
			}
		}
		return controls;
	}

	public static List<String> texts(TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).collect(Collectors.toList());
	}

	/** Types into a cell of the viewer as a user does: edit, type, Enter. */
	public static void typeIntoCell(TreeViewer viewer, Object element, int column, String text) {
		// editElement opens the cell editor, a Text control placed in the tree.
		viewer.editElement(element, column);
		for (Control editor : viewer.getTree().getChildren()) {
			if (editor instanceof Text && editor.getVisible()) {
				((Text) editor).setText(text);
				// DefaultSelection is Enter, which applies the typed text; every visible Text
				// child of the tree receives it.
				editor.notifyListeners(SWT.DefaultSelection, new Event());
			}
		}
	}

	/** Clicks the item of the view's toolbar whose action has that text, or whose contribution has that id. */
	public static void clickToolbar(IViewPart view, String textOrId) {
		ToolBar toolbar = ((ToolBarManager) view.getViewSite().getActionBars().getToolBarManager()).getControl();
		for (ToolItem item : toolbar.getItems()) {
			// Each tool item's data is the contribution item that created it.
			IContributionItem contribution = (IContributionItem) item.getData();
			// The first item whose id or action text matches is clicked.
			if (textOrId.equals(contribution.getId()) || contribution instanceof ActionContributionItem
					&& textOrId.equals(((ActionContributionItem) contribution).getAction().getText())) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no toolbar item " + textOrId);
	}

	/** Shows the control's context menu and clicks the item at the path of labels. */
	public static void clickMenu(Control control, String... path) {
		Menu menu = control.getMenu();
		for (String label : path) {
			// Show lets menu listeners fill dynamic menus before the items are read.
			menu.notifyListeners(SWT.Show, new Event());
			// Mnemonic ampersands are dropped, so "&Binary" matches "Binary".
			MenuItem found = Arrays.stream(menu.getItems()).filter(item -> item.getText().replace("&", "").equals(label))
					.findFirst().orElseThrow(() -> new AssertionError("no menu item " + label));
			// A submenu becomes the menu for the next label; a leaf item is selected and clicked,
			// and any later labels are searched in the same menu.
			if (found.getMenu() != null) {
				menu = found.getMenu();
			} else if (!found.isEnabled()) {
				fail(label + " is disabled");
			} else {
				// Setting the selection first makes radio and check items hold the new state when
				// their listeners run.
				found.setSelection(true);
				found.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** Selects the items as clicks do. */
	public static void select(TreeItem... items) {
		// At least one item is needed; all items must be in the same tree as the first.
		items[0].getParent().setSelection(items);
		Event event = new Event();
		event.item = items[0];
		items[0].getParent().notifyListeners(SWT.Selection, event);
	}

	/** @return the top-level row of that expression, once the tree shows it */
	public static TreeItem row(Tree tree, String expression) {
		// Fails after 30 s if the row never appears.
		waitUntil(() -> findRow(tree, expression) != null);
		return findRow(tree, expression);
	}

	/** @return the text in that column of the expression's top-level row, or null while the tree shows no such row */
	public static String cell(Tree tree, String expression, int column) {
		TreeItem row = findRow(tree, expression);
		return row == null ? null : row.getText(column);
	}

	private static TreeItem findRow(Tree tree, String expression) {
		// Matches only top-level rows on column 0; the first match wins.
		return Arrays.stream(tree.getItems()).filter(item -> item.getText(0).equals(expression)).findFirst()
				.orElse(null);
	}

	/** Types the expression into the view's "Add new expression" row. */
	public static TreeItem add(LiveExpressionsView view, String expression) {
		Tree tree = view.getViewer().getTree();
		// The add row is always the tree's last top-level item.
		typeIntoCell(view.getViewer(), tree.getItem(tree.getItemCount() - 1).getData(), 0, expression);
		return row(tree, expression);
	}

	/**
	 * Runs the opener, which blocks while a dialog of that type is open, and the action once the dialog is open. The
	 * action must close the dialog; a failure in it is thrown here, after the dialog is closed.
	 */
	public static <W extends Window> void whileOpen(Class<W> dialogType, Consumer<W> action, Runnable opener)
			throws Exception {
		Display display = Display.getCurrent();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// The array lets the lambda schedule itself again.
		Runnable[] lookForDialog = new Runnable[1];
		lookForDialog[0] = () -> {
			for (Shell shell : display.getShells()) {
				// A JFace window stores itself as its shell's data, which is how the dialog is
				// found.
				if (dialogType.isInstance(shell.getData())) {
					W dialog = dialogType.cast(shell.getData());
					try {
						action.accept(dialog);
					} catch (Throwable e) {
						failure.set(e);
						dialog.close();
					}
					return;
				}
			}
			// Looks again every 50 ms until the dialog opens.
			display.timerExec(50, lookForDialog[0]);
		};
		// asyncExec makes the first look run inside the event loop that the opener blocks in.
		display.asyncExec(lookForDialog[0]);
		opener.run();
		if (failure.get() instanceof Exception) {
			throw (Exception) failure.get();
		} else if (failure.get() != null) {
			throw (Error) failure.get();
		}
	}
}
