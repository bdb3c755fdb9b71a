/*
 * Runs the view's jobs against one StandInSession that is launched once before every test and
 * terminated after all of them. Each test gets a fresh, empty view that is already live on that
 * session and refreshing. The tests cover evaluation, assignment, expanding structs, pointers and
 * large arrays, live refresh, number formats, removal, the graph service and persistence. The
 * session is shared, so tests that write to the target write the values back.
 */
package com.qx.ide.mcu.livewatch;

import static com.qx.ide.mcu.livewatch.UiTestSupport.add;
import static com.qx.ide.mcu.livewatch.UiTestSupport.cell;
import static com.qx.ide.mcu.livewatch.UiTestSupport.clickMenu;
import static com.qx.ide.mcu.livewatch.UiTestSupport.clickToolbar;
import static com.qx.ide.mcu.livewatch.UiTestSupport.row;
import static com.qx.ide.mcu.livewatch.UiTestSupport.select;
import static com.qx.ide.mcu.livewatch.UiTestSupport.settle;
import static com.qx.ide.mcu.livewatch.UiTestSupport.texts;
import static com.qx.ide.mcu.livewatch.UiTestSupport.typeIntoCell;
import static com.qx.ide.mcu.livewatch.UiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import resources.SWTResourceManager;

/** The Live Expressions jobs on a running stand-in target. */
public class LiveSessionIT {
	static StandInSession session;
	IWorkbenchPage page;
	LiveExpressionsView view;
	Tree tree;

	@BeforeAll
	static void launch() throws Exception {
		session = new StandInSession();
	}

	@AfterAll
	static void terminate() throws Exception {
		session.terminate();
	}

	@BeforeEach
	void openViewOnSession() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// openLiveView returns only after the view is DEBUG_LIVE, refreshing and its model is
		// READY, so tests can add expressions immediately.
		view = session.openLiveView();
		tree = view.getViewer().getTree();
	}

	/**
	 * The Debug UI's preference colour for changed values, used as the expected background of a
	 * cell whose value changed.
	 */
	static Color changedColor() {
		return DebugUIPlugin.getPreferenceColor(IDebugUIConstants.PREF_CHANGED_VALUE_BACKGROUND);
	}

	/**
	 * Builds a descriptor on the image SWTResourceManager caches for that name below
	 * icons/refresh/ of this bundle.
	 */
	static ImageDescriptor refreshIcon(String name) {
		return ImageDescriptor
				.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "refresh/" + name));
	}

	/**
	 * The first toolbar action with exactly that text; orElseThrow fails the test when there is
	 * none.
	 */
	IAction toolbarAction(String text) {
		return Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
				.filter(ActionContributionItem.class::isInstance).map(item -> ((ActionContributionItem) item).getAction())
				.filter(action -> text.equals(action.getText())).findFirst().orElseThrow();
	}

	@Test
	public void addedAndEditedExpressionsShowTypeValueAndAddressUnknownOnesFail() {
		// Columns are 0 expression, 1 type, 2 value, 3 address. The address must be lowercase hex
		// with a 0x prefix, and the actual text is the failure message.
		TreeItem id = add(view, "sensor.id");
		waitUntil(() -> id.getText(2).equals("7"));
		assertEquals("int", id.getText(1));
		assertTrue(id.getText(3).matches("0x[0-9a-f]+"), id.getText(3));

		// Editing column 0 of an existing row replaces its expression, so the row is found again
		// by its new text.
		typeIntoCell(view.getViewer(), id.getData(), 0, "sensor.temperature");
		TreeItem temperature = row(tree, "sensor.temperature");
		waitUntil(() -> temperature.getText(2).equals("21.5"));
		assertEquals("float", temperature.getText(1));

		// No wait is needed here: an unknown symbol shows the failure text in both value and
		// address as soon as the row appears.
		TreeItem unknown = add(view, "no_such_symbol");
		assertEquals("Failed to evaluate", unknown.getText(2));
		assertEquals("Failed to evaluate", unknown.getText(3));
	}

	@Test
	public void assignedValueReachesTargetAndRefusedOneLeavesIt() {
		TreeItem sample = add(view, "samples[3]");
		waitUntil(() -> sample.getText(2).equals("9"));
		// Typing into the value column writes to the target, which is read back directly through
		// the session's service.
		typeIntoCell(view.getViewer(), sample.getData(), 2, "42");
		assertEquals("42", session.service().evaluateExpression("samples[3]"));
		waitUntil(() -> sample.getText(2).equals("42"));

		// A value the target refuses leaves both the target and the cell at 42.
		typeIntoCell(view.getViewer(), sample.getData(), 2, "no_such_symbol");
		assertEquals("42", session.service().evaluateExpression("samples[3]"));
		assertEquals("42", sample.getText(2));
		// Writes 9 back, the value the test started from, for later tests on the shared session.
		session.service().evaluateExpression("samples[3] = 9");
	}

	@Test
	public void structPointerAndLargeArrayExpandLargeArrayInBlocks() {
		TreeItem sensor = add(view, "sensor");
		TreeItem pointer = add(view, "sensor_ptr");
		TreeItem samples = add(view, "samples");
		// a member of a struct not yet expanded is revealed through its parent
		Object id = ((ITreeContentProvider) view.getViewer().getContentProvider()).getChildren(sensor.getData())[0];
		view.getViewer().setSelection(new StructuredSelection(id), true);
		assertSame(id, view.getViewer().getStructuredSelection().getFirstElement());
		view.getViewer().expandToLevel(sensor.getData(), 1);
		assertEquals(List.of("id", "temperature", "name"), texts(sensor.getItems()));
		// Expanding a struct pointer shows the members of the struct it points to, with their
		// values.
		view.getViewer().expandToLevel(pointer.getData(), 1);
		assertEquals(List.of("id", "temperature", "name"), texts(pointer.getItems()));
		assertEquals("7", pointer.getItem(0).getText(2));

		view.getViewer().expandToLevel(samples.getData(), 1);
		// samples is split into blocks of at most 100 elements: [0..99] and [100..149], so the
		// second block holds 150 - 100 = 50 elements.
		assertEquals(List.of("[0..99]", "[100..149]"), texts(samples.getItems()));
		view.getViewer().expandToLevel(samples.getItem(1).getData(), 1);
		TreeItem[] block = samples.getItem(1).getItems();
		assertEquals(50, block.length);
		// Item 1 of the block starting at 100 is element 100 + 1 = 101.
		assertEquals("samples[101]", block[1].getText(0));
		assertEquals("10201", block[1].getText(2));
	}

	@Test
	public void liveRefreshHighlightsChangesStopsAndUpdatesOnce() {
		// counter changes while the target runs, so a different value proves refresh is running,
		// and the changed cell gets the highlight colour.
		TreeItem counter = add(view, "counter");
		String first = counter.getText(2);
		waitUntil(() -> !counter.getText(2).equals(first));
		assertEquals(changedColor(), counter.getBackground(2));
		assertEquals(refreshIcon("stop_refresh.png"), toolbarAction("Stop Refresh").getImageDescriptor());

		// Stopping switches the action to "Start Refresh" with its icon. Two equal readings one
		// settle apart show that no more updates arrive.
		clickToolbar(view, "Stop Refresh");
		assertEquals(refreshIcon("start_refresh.png"), toolbarAction("Start Refresh").getImageDescriptor());
		settle();
		String stopped = counter.getText(2);
		settle();
		assertEquals(stopped, counter.getText(2));

		// Update Once changes the value a single time and then leaves it unchanged.
		clickToolbar(view, "Update Once");
		waitUntil(() -> !counter.getText(2).equals(stopped));
		String once = counter.getText(2);
		settle();
		assertEquals(once, counter.getText(2));
	}

	@Test
	public void updatesReachExpandedStructMembersAndArrayBlockElements() {
		TreeItem sensor = add(view, "sensor");
		TreeItem samples = add(view, "samples");
		view.getViewer().expandToLevel(sensor.getData(), 1);
		view.getViewer().expandToLevel(samples.getData(), 1);
		// Item 1 of samples is the block [100..149], so its item 20 is element 100 + 20 = 120.
		view.getViewer().expandToLevel(samples.getItem(1).getData(), 1);
		try {
			session.service().evaluateExpression("sensor.id = 99");
			session.service().evaluateExpression("samples[120] = 5");
			TreeItem id = sensor.getItem(0);
			TreeItem sample = samples.getItem(1).getItem(20);
			waitUntil(() -> id.getText(2).equals("99") && sample.getText(2).equals("5"));
			// Updates of expanded children are highlighted like top-level values.
			assertEquals(changedColor(), id.getBackground(2));
			assertEquals(changedColor(), sample.getBackground(2));
		} finally {
			session.service().evaluateExpression("sensor.id = 7");
			session.service().evaluateExpression("samples[120] = 14400");
		}
	}

	@Test
	public void numberFormatMenuFormatsTheSelectedExpression() {
		TreeItem id = add(view, "sensor.id");
		waitUntil(() -> id.getText(2).equals("7"));
		select(id);
		clickMenu(tree, "Number Format", "Binary");
		waitUntil(() -> id.getText(2).equals("111(Binary)"));
		clickMenu(tree, "Number Format", "Hex");
		waitUntil(() -> id.getText(2).equals("0x7(Hex)"));
		clickMenu(tree, "Number Format", "Default");
		waitUntil(() -> id.getText(2).equals("7"));
	}

	@Test
	public void removeByToolbarAndDeleteKeyThenRemoveAll() {
		add(view, "counter");
		add(view, "sensor.id");
		add(view, "samples[1]");
		select(row(tree, "counter"));
		clickToolbar(view, "Remove");
		assertEquals(List.of("sensor.id", "samples[1]", "Add new expression"), texts(tree.getItems()));

		select(row(tree, "sensor.id"));
		Event delete = new Event();
		delete.character = SWT.DEL;
		tree.notifyListeners(SWT.KeyDown, delete);
		assertEquals(List.of("samples[1]", "Add new expression"), texts(tree.getItems()));

		clickToolbar(view, "Remove All");
		assertEquals(List.of("Add new expression"), texts(tree.getItems()));
	}

	@Test
	public void deleteCommandCannotReachTheLaunchSelectedInTheDebugView() {
		select(add(view, "counter"));
		page.activate(view);
		settle();
		assertFalse(PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand(IWorkbenchCommandConstants.EDIT_DELETE).isHandled());
	}

	@Test
	public void addToGraphViewPutsExpressionInTheRegisteredService() {
		TreeItem counter = add(view, "counter");
		// A non-empty address shows counter was evaluated before it is added to the graph.
		waitUntil(() -> !counter.getText(3).isEmpty());
		select(counter);
		clickMenu(tree, "Add to Graph View");
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();
		// The service registered under LiveExpressions in the bundle context must be the view's
		// own data model, and its listen expressions then contain counter.
		LiveExpressions service = (LiveExpressions) context
				.getService(context.getServiceReference(LiveExpressions.class.getName()));
		assertSame(view.getDataModel(), service);
		assertTrue(service.getListenExpressions().containsKey("counter"));
	}

	@Test
	public void expressionsPersistAcrossTheViewsRecreation() throws Exception {
		add(view, "counter");
		add(view, "sensor.id");
		add(view, "(counter, sensor.id)");
		// Refresh is stopped and settled before hiding, and the recreated view must list the same
		// rows in the same order, including the tuple expression.
		clickToolbar(view, "Stop Refresh");
		settle();
		page.hideView(view);
		view = (LiveExpressionsView) page.showView(LiveExpressionsViewIT.VIEW_ID);
		Tree recreated = view.getViewer().getTree();
		// Waiting for sensor.id to read 7 shows the restored expressions are evaluated again, not
		// only listed.
		waitUntil(() -> "7".equals(cell(recreated, "sensor.id", 2)));
		assertEquals(List.of("counter", "sensor.id", "(counter, sensor.id)", "Add new expression"),
				texts(recreated.getItems()));
	}
}
