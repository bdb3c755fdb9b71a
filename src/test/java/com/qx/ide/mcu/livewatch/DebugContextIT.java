/*
 * Checks that the Live Expressions view follows the target selected in the Debug view. Unselecting
 * drops the view to NO_DEBUG and clears values, while reselecting makes it live with refresh
 * running. Suspending stops refresh and shows the target's value, and resuming restarts refresh. A
 * view reopened on a suspended target still reads values once, and terminating the launch returns
 * it to NO_DEBUG.
 */
package com.qx.ide.mcu.livewatch;

import static com.qx.ide.mcu.livewatch.UiTestSupport.add;
import static com.qx.ide.mcu.livewatch.UiTestSupport.cell;
import static com.qx.ide.mcu.livewatch.UiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class DebugContextIT {

	/**
	 * Refresh is taken to be running while the toolbar holds an action whose text is "Stop
	 * Refresh"; that text switches to "Start Refresh" when refresh stops.
	 */
	static boolean refreshing(LiveExpressionsView view) {
		return Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
				.anyMatch(item -> item instanceof ActionContributionItem
						&& "Stop Refresh".equals(((ActionContributionItem) item).getAction().getText()));
	}

	@Test
	public void viewFollowsSelectedSessionItsSuspendResumeAndEnd() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		StandInSession session = new StandInSession();
		LiveExpressionsView view = LiveExpressionsViewIT.openEmptyView();
		waitUntil(() -> view.getViewState() == ViewState.DEBUG_LIVE && refreshing(view));
		Tree tree = view.getViewer().getTree();
		add(view, "counter");

		session.unselect();
		waitUntil(() -> view.getViewState() == ViewState.NO_DEBUG && !refreshing(view));
		// Column 2 is the value column, which is emptied when the session is lost.
		assertEquals("", cell(tree, "counter", 2));
		session.select();
		waitUntil(() -> view.getViewState() == ViewState.DEBUG_LIVE && refreshing(view));

		session.target.suspend();
		waitUntil(() -> !refreshing(view));
		// The expected value is read straight from the target through the session's service, so
		// the cell must match the target's current value.
		waitUntil(() -> session.service().evaluateExpression("counter").equals(cell(tree, "counter", 2)));
		session.target.resume();
		waitUntil(() -> refreshing(view));

		// a view opened on a suspended target shows its values once
		session.target.suspend();
		waitUntil(() -> !refreshing(view));
		// Hiding and showing creates a new view instance, whose createPartControl reads the
		// already active, suspended context. The counter row survives because expressions persist
		// across recreation.
		page.hideView(view);
		LiveExpressionsView reopened = (LiveExpressionsView) page.showView(LiveExpressionsViewIT.VIEW_ID);
		Tree reopenedTree = reopened.getViewer().getTree();
		waitUntil(() -> session.service().evaluateExpression("counter").equals(cell(reopenedTree, "counter", 2)));

		session.terminate();
		// Termination reaches the view through the session-ended notification.
		waitUntil(() -> reopened.getViewState() == ViewState.NO_DEBUG);
	}
}
