/*
 * Handles a command by showing the peripheral picker dialog and, on OK, adding one debug watch
 * expression per selected peripheral or field. The dialog opens modally, is disposed once it
 * returns, and is only then asked for its selection. The expressions go to the platform's global
 * expression manager.
 */
package jalretec.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import jalretec.Object.IGdbObject;
import jalretec.ui.PeripheralSelectDialog;

public class AddPeripheralToExpressionViewHandler implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
		System.out.println("excute:Add Peripheral Handler - ok");
		
		PeripheralSelectDialog dialog = new PeripheralSelectDialog(window.getShell());
	
		System.out.println("excute:Add Peripheral dialog - ok");
		
		final int resultCode = dialog.open();
		// The dialog's dispose stops its filter thread and frees its icons and colours. The
		// selection stays readable afterwards because it is a plain field.
		dialog.dispose();

		System.out.println("excute:open Peripheral dialog - ok");
		
		if (resultCode == Window.OK) {
			List<IGdbObject> gdbobjects = dialog.getSelectedGdbObjects();
			System.out.println("excute:selcet Peripheral ok!");
			addExpressions(gdbobjects);
		}
		return null;
	}

	private void addExpressions(List<IGdbObject> gdbobjects) {
		// The selection is null if OK was pressed before anything in the tree was selected.
		if (gdbobjects != null) {
			IExpressionManager manager = DebugPlugin.getDefault().getExpressionManager();
			for (IGdbObject object : gdbobjects) {
				// Each object supplies its own GDB expression text. A peripheral and one of its
				// fields picked together give two separate watches.
				IWatchExpression expression = manager.newWatchExpression(object.getGDBExpression());
				manager.addExpression(expression);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
