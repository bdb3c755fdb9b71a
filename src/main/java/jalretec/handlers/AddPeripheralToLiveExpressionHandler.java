/*
 * Handles a command by opening or activating the live expressions view, then showing the
 * peripheral picker dialog and, on OK, passing each selected peripheral or field to that view by
 * name. The view is shown before the dialog, so a view that cannot be opened aborts the command as
 * an ExecutionException before the user picks anything. Selected objects that are neither
 * Peripheral nor Field are skipped, and the view itself is returned as the command result.
 */
package jalretec.handlers;

import com.qx.ide.mcu.livewatch.LiveExpressionsView;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

import jalretec.Object.Field;
import jalretec.Object.IGdbObject;
import jalretec.Object.Peripheral;
import jalretec.ui.PeripheralSelectDialog;

public class AddPeripheralToLiveExpressionHandler implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionsView mLiveView;
		try {
			// showView creates the part if needed and activates it. The cast assumes the part
			// registered under this id is a LiveExpressionsView.
			mLiveView = (LiveExpressionsView) page.showView("com.qx.ide.mcu.livewatch.LiveExpressionsView");
		} catch (PartInitException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		System.out.println("excute:Add Peripheral Handler - ok");
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		PeripheralSelectDialog dialog = new PeripheralSelectDialog(window.getShell());
		System.out.println("excute:Add Peripheral dialog - ok");
		final int resultCode = dialog.open();
		// Disposing as soon as the modal open returns stops the dialog's timer thread and frees
		// its images. The selection remains available afterwards.
		dialog.dispose();
		System.out.println("excute:open Peripheral dialog - ok");
		if (resultCode == Window.OK) {
			List<IGdbObject> gdbobjects = dialog.getSelectedGdbObjects();
			System.out.println("excute:selcet Peripheral ok!");
			addExpressions(gdbobjects, mLiveView);
		}
		return mLiveView;
	}

	private void addExpressions(List<IGdbObject> gdbobjects, LiveExpressionsView liveview) {
		// Null when OK was pressed with nothing selected in the tree.
		if (gdbobjects != null) {
			for (IGdbObject object : gdbobjects) {
				if (object instanceof Peripheral) {
					Peripheral peripheral = (Peripheral) object;
					liveview.createPeripheral(peripheral.getName(), "");
				}
				if (object instanceof Field) {
					Field field = (Field) object;
					// A field is passed with its own name and its parent peripheral's name, each
					// with an empty third argument like the peripheral case.
					liveview.createPeripheralField(field.getName(), field.getParent().getName(), "");
				}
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
