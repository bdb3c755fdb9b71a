/*
 * Exercises the Live Expressions view without any debug session, plus a plain check of
 * Expression.findExpression. openEmptyView is also used by the other workbench tests to get a
 * fresh view with no expressions. The first test covers the tree columns, the italic "Add new
 * expression" row, the toolbar actions and the result of typing an expression while no session
 * exists.
 */
package com.qx.ide.mcu.livewatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.qx.ide.mcu.livewatch.objects.Expression;

public class LiveExpressionsViewIT {
	static final String VIEW_ID = "com.qx.ide.mcu.livewatch.LiveExpressionsView";

	/** Closes the Live Expressions view if it is open, and opens it anew with no expressions. */
	public static LiveExpressionsView openEmptyView() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionsView old = (LiveExpressionsView) page.findView(VIEW_ID);
		// showView returns an open view unchanged, so an open view is first hidden (after
		// set_Start_Stop(false) and a settle) to make showView below create a new instance.
		if (old != null) {
			old.set_Start_Stop(false);
			UiTestSupport.settle();
			page.hideView(old);
		}
		LiveExpressionsView view = (LiveExpressionsView) page.showView(VIEW_ID);
		// Expressions outlive the view's recreation, so they are cleared explicitly and the tree
		// is refreshed to drop their rows.
		view.getDataModel().removeAllExpressions();
		view.refreshTable();
		return view;
	}

	@Test
	public void viewOpensWithAddRowAndActionsAndIsNotAvailableWithoutDebugSession() throws Exception {
		LiveExpressionsView view = openEmptyView();
		Tree tree = view.getViewer().getTree();

		// The "Add new expression" row is always the last top-level item.
		TreeItem addRow = tree.getItem(tree.getItemCount() - 1);
		assertEquals("Add new expression", addRow.getText(0));
		// Checks the ITALIC bit in the style of the add row's first font.
		assertTrue((addRow.getFont(0).getFontData()[0].getStyle() & SWT.ITALIC) != 0);
		assertEquals(List.of("Expression", "Type", "Value", "Address"),
				Arrays.stream(tree.getColumns()).map(column -> column.getText()).collect(Collectors.toList()));

		IToolBarManager toolbar = view.getViewSite().getActionBars().getToolBarManager();
		List<String> actions = Arrays.stream(toolbar.getItems()).filter(ActionContributionItem.class::isInstance)
				.map(item -> ((ActionContributionItem) item).getAction().getText()).collect(Collectors.toList());
		// Only ActionContributionItems are listed, in toolbar order; the peripheral command is a
		// contribution without an action and is matched by its id instead.
		assertEquals(List.of("Update Once", "Start Refresh", "Remove", "Remove All"), actions);
		assertTrue(Arrays.stream(toolbar.getItems()).map(IContributionItem::getId)
				.anyMatch("jalretec.commands.addPeripheralToLiveExpression"::equals));

		List<Expression> notified = new ArrayList<>();
		// The listener removes itself on the first notification, so the size check below shows
		// that a notification arrived while typeIntoCell ran, not how many.
		view.getDataModel().addExpressionListener(new ILiveExpressionsListener() {
			@Override
			public void expressionUpdate(Expression expression) {
				notified.add(expression);
				view.getDataModel().removeExpressionListener(this);
			}
		});
		UiTestSupport.typeIntoCell(view.getViewer(), addRow.getData(), 0, "counter");
		// A typed expression is inserted just above the add row, which stays last.
		TreeItem typed = tree.getItem(tree.getItemCount() - 2);
		assertEquals(1, notified.size());
		assertNull(view.getDataModel().getListenExpression());
		assertEquals(ViewState.NO_DEBUG, view.getViewState());
		assertEquals("counter", typed.getText(0));
		// Without a session, the value and address cells stay empty.
		assertEquals("", typed.getText(2));
		assertEquals("", typed.getText(3));
	}

	@Test
	public void updateLookupMatchesNoOtherVariableWhoseNameStartsTheSame() {
		// With gdb variable name "var1", looking up "var12" must not match even though "var12"
		// starts with "var1"; an expression without a gdb name matches nothing either.
		Expression sensor = new Expression("sensor", null);
		sensor.setGdbVarName("var1");
		assertNull(sensor.findExpression("var12"));
		assertNull(new Expression("counter", null).findExpression("var3"));
	}
}
