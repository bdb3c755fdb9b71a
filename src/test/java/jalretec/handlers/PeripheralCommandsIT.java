/*
 * Drives the plug-in's two peripheral commands end to end in the running workbench, against one
 * debug session started before all tests and terminated after them. Each test opens
 * PeripheralSelectDialog from a view's toolbar or through the handler service, selects tree items
 * and presses OK. The Live Expressions view must then show rows with type, value and address
 * columns, and the Expressions view must gain matching watch expressions. One test recreates the
 * view under chip type QX-NONE and expects the saved rows back, marked unavailable.
 */
package jalretec.handlers;

import static com.qx.ide.mcu.livewatch.UiTestSupport.cell;
import static com.qx.ide.mcu.livewatch.UiTestSupport.clickToolbar;
import static com.qx.ide.mcu.livewatch.UiTestSupport.find;
import static com.qx.ide.mcu.livewatch.UiTestSupport.pressButton;
import static com.qx.ide.mcu.livewatch.UiTestSupport.row;
import static com.qx.ide.mcu.livewatch.UiTestSupport.select;
import static com.qx.ide.mcu.livewatch.UiTestSupport.settle;
import static com.qx.ide.mcu.livewatch.UiTestSupport.typeIntoCell;
import static com.qx.ide.mcu.livewatch.UiTestSupport.waitUntil;
import static com.qx.ide.mcu.livewatch.UiTestSupport.whileOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.qx.debug.chipTypes.ChipTypeGetter;
import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;
import com.qx.ide.mcu.livewatch.StandInSession;

import jalretec.ui.PeripheralSelectDialog;
import jalretec.ui.PeripheralSelectDialogIT;
import resources.SWTResourceManager;

/** The picker's two commands, from the toolbars of the Live Expressions and Expressions views. */
public class PeripheralCommandsIT {
	/**
	 * Id used with findView and showView to reach the view again after it has been hidden.
	 */
	static final String LIVE_VIEW = "com.qx.ide.mcu.livewatch.LiveExpressionsView";
	static StandInSession session;

	@BeforeAll
	static void launch() throws Exception {
		session = new StandInSession();
	}

	@AfterAll
	static void terminate() throws Exception {
		session.terminate();
	}

	/** Opens the picker from the view's toolbar, selects GPIOA and the named register of TIM2, presses OK. */
	static void pickGpioaAndTim2Register(IViewPart view, String commandId, String register) throws Exception {
		// The first lambda gets the opened dialog; the second opens it by clicking the command's
		// button on the view's toolbar.
		whileOpen(PeripheralSelectDialog.class, dialog -> {
			Tree tree = find(dialog.getShell(), Tree.class);
			// Registers are searched only after ExpandAll, under the fourth top-level item, which
			// the picker test shows to be TIM2.
			pressButton(dialog.getShell(), "ExpandAll");
			TreeItem tim2Register = Arrays.stream(tree.getItem(3).getItems())
					.filter(item -> item.getText().equals(register)).findFirst().get();
			// Selects GPIOA itself and one TIM2 register together, so a single OK adds a whole
			// peripheral and a lone register.
			select(tree.getItem(0), tim2Register);
			pressButton(dialog.getShell(), "OK");
		}, () -> clickToolbar(view, commandId));
	}

	@Test
	public void pickedPeripheralAndRegisterShowInLiveExpressionsWithTargetValues() throws Exception {
		LiveExpressionsView view = session.openLiveView();
		Tree tree = view.getViewer().getTree();

		pickGpioaAndTim2Register(view, "jalretec.commands.addPeripheralToLiveExpression", "CNT");
		TreeItem gpioa = row(tree, "GPIOA");
		// Column 2 holds the value; for GPIOA's pointer type this is its base address, and it
		// appears only once the row has been evaluated, hence the wait.
		waitUntil(() -> "0x40020000".equals(cell(tree, "GPIOA", 2)));
		assertEquals("GPIO_TypeDef *", gpioa.getText(1));
		assertSame(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "peripherals/peripheral.png"),
				gpioa.getImage(0));
		// Register rows are named peripheral.register. Their address column, column 3, reads
		// 0x40000024, which is TIM2's base 0x40000000 plus 0x24, the same register the Expressions
		// view gets as "((TIM_TypeDef*)0x40000000)->CNT".
		TreeItem cnt = row(tree, "TIM2.CNT");
		assertEquals("0x40000024", cnt.getText(3));
		assertSame(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "peripherals/register_obj.png"),
				cnt.getImage(0));
		// Waiting for CNT's value to differ from this first reading checks that the row keeps
		// being refreshed.
		String first = cnt.getText(2);
		waitUntil(() -> !first.equals(cell(tree, "TIM2.CNT", 2)));

		// Typing a new name into column 0 must not rename a register row: afterwards no row is
		// called counter and TIM2.CNT is still there.
		typeIntoCell(view.getViewer(), cnt.getData(), 0, "counter");
		assertNull(cell(tree, "counter", 0));
		assertNotNull(cell(tree, "TIM2.CNT", 0));
	}

	@Test
	public void commandRunWhileTheViewIsClosedOpensItWithThePickedPeripheral() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Closes the view so that running the command has to open it again; the test then finds
		// the view by id.
		page.hideView(session.openLiveView());
		whileOpen(PeripheralSelectDialog.class, dialog -> {
			select(find(dialog.getShell(), Tree.class).getItem(0));
			pressButton(dialog.getShell(), "OK");
		}, () -> PeripheralSelectDialogIT.execute("jalretec.commands.addPeripheralToLiveExpression"));
		Tree tree = ((LiveExpressionsView) page.findView(LIVE_VIEW)).getViewer().getTree();
		waitUntil(() -> "0x40020000".equals(cell(tree, "GPIOA", 2)));
	}

	@Test
	public void peripheralRowsSurviveRecreationAndAreUnavailableOnAChipWithoutThem() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionsView view = session.openLiveView();
		pickGpioaAndTim2Register(view, "jalretec.commands.addPeripheralToLiveExpression", "ARR");
		row(view.getViewer().getTree(), "TIM2.ARR");
		clickToolbar(view, "Stop Refresh");
		settle();
		page.hideView(view);

		// The chip changes only while the view is closed. The recreated view must restore TIM2.ARR
		// and GPIOA and show "Unavailable at QX-NONE" in their value and address columns, and the
		// finally puts STM32F407 back for the other tests.
		System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "QX-NONE");
		try {
			LiveExpressionsView recreated = (LiveExpressionsView) page.showView(LIVE_VIEW);
			Tree tree = recreated.getViewer().getTree();
			waitUntil(() -> "Unavailable at QX-NONE".equals(cell(tree, "TIM2.ARR", 2)));
			assertEquals("Unavailable at QX-NONE", cell(tree, "GPIOA", 2));
			assertEquals("Unavailable at QX-NONE", cell(tree, "GPIOA", 3));
		} finally {
			System.setProperty(ChipTypeGetter.CHIP_TYPE_PROPERTY, "STM32F407");
		}
	}

	@Test
	public void pickedItemsBecomeWatchExpressionsOfTheExpressionsView() throws Exception {
		IExpressionManager manager = DebugPlugin.getDefault().getExpressionManager();
		// Clears the expression list so the comparison below sees only the two expressions the
		// command adds, in order; the test clears it again at the end.
		manager.removeExpressions(manager.getExpressions());
		IViewPart expressionView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(IDebugUIConstants.ID_EXPRESSION_VIEW);

		pickGpioaAndTim2Register(expressionView, "jalretec.commands.addPeripheralToExpressionView", "CNT");
		List<String> expressions = Arrays.stream(manager.getExpressions()).map(IExpression::getExpressionText)
				.collect(Collectors.toList());
		// The peripheral becomes its bare cast, while the register gets "->CNT" appended to TIM2's
		// cast.
		assertEquals(List.of("((GPIO_TypeDef*)0x40020000)", "((TIM_TypeDef*)0x40000000)->CNT"), expressions);
		manager.removeExpressions(manager.getExpressions());
	}
}
