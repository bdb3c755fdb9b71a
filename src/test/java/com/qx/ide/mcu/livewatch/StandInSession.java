/*
 * Launches a debug target and selects it in the Debug view so it becomes the workbench window's
 * debug context, as a user would. It keeps the live-data service of that DSF session to read and
 * write the target directly, independently of any view. select and unselect return only once the
 * window's active context matches, and terminate returns only once the target is terminated.
 * openLiveView combines these with LiveExpressionsViewIT.openEmptyView to yield a view that is
 * live on this session.
 */
package com.qx.ide.mcu.livewatch;

import static com.qx.ide.mcu.livewatch.UiTestSupport.waitUntil;

import ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata.IGDBLiveDataService;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** A launch of the stand-in debug target, selected in the Debug view as a user does. */
public class StandInSession {
	final ILaunch launch;
	final IDebugTarget target;
	private final IGDBLiveDataService service;
	private final IDebugView debugView;

	public StandInSession() throws Exception {
		// Both Debug UI perspective-switch preferences are set to NEVER, so launching or
		// suspending neither prompts nor switches perspective during tests.
		for (String switchPerspective : new String[] { "switch_to_perspective", "switch_perspective_on_suspend" }) {
			DebugUIPlugin.getDefault().getPreferenceStore().setValue("org.eclipse.debug.ui." + switchPerspective,
					MessageDialogWithToggle.NEVER);
		}
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		debugView = (IDebugView) page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		// newInstance(null, ...) creates an unsaved launch configuration with no container, which
		// is launched in debug mode with no progress monitor.
		launch = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("QXLiveView.stubs.launchType").newInstance(null, "device")
				.launch(ILaunchManager.DEBUG_MODE, null);
		target = launch.getDebugTarget();
		// The services tracker is keyed by the session id the target adapts to, and the service is
		// looked up once and kept.
		service = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(),
				target.getAdapter(IDMContext.class).getSessionId()).getService(IGDBLiveDataService.class);
		select();
	}

	/** Selects the target in the Debug view, once the view shows it. */
	public void select() {
		// The path goes from launch to target as the Debug view shows them; the wait covers the
		// time until the window's debug context follows the selection.
		debugView.getViewer().setSelection(new TreeSelection(new TreePath(new Object[] { launch, target })), true);
		waitUntil(() -> activeContext() == target);
	}

	/** Selects nothing in the Debug view. */
	public void unselect() {
		debugView.getViewer().setSelection(StructuredSelection.EMPTY, true);
		waitUntil(() -> activeContext() == null);
	}

	/**
	 * The first element of the window's active debug context, or null when that context is not a
	 * structured selection.
	 */
	private Object activeContext() {
		ISelection context = DebugUITools.getDebugContextManager()
				.getContextService(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getActiveContext();
		return context instanceof IStructuredSelection ? ((IStructuredSelection) context).getFirstElement() : null;
	}

	/** @return the live-data service of the session, to read and write the target directly */
	public IGDBLiveDataService service() {
		return service;
	}

	/** Opens the Live Expressions view anew, with no expressions, live on this session. */
	public LiveExpressionsView openLiveView() throws Exception {
		LiveExpressionsView view = LiveExpressionsViewIT.openEmptyView();
		// Cycling the selection gives the new view a change to the unsupported context and back,
		// even when the target was already selected.
		unselect();
		select();
		// Ready means live, refreshing (the toolbar shows "Stop Refresh") and a model in READY
		// state.
		waitUntil(() -> view.getViewState() == ViewState.DEBUG_LIVE && DebugContextIT.refreshing(view)
				&& view.getDataModel().modelState == LiveExpressions.ModelState.READY);
		return view;
	}

	public void terminate() throws Exception {
		// After the target reports terminated, a settle lets the display-thread session-ended
		// notifications run before the caller checks any view.
		launch.terminate();
		waitUntil(target::isTerminated);
		UiTestSupport.settle();
	}
}
