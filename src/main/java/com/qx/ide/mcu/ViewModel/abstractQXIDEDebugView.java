/*
 * Makes a view follow the workbench window's debug context and report on it through abstract
 * hooks. createPartControl creates a DebugContextManager with the view as its listener, registers
 * for context changes and handles the context that is already active. Each activated selection is
 * turned into a session id and a suspended flag for the manager. Suspend notifications schedule
 * updateData in a background job, while exit or session end drops the session and reports the
 * context as unsupported. Because the manager only calls back for the session it still follows,
 * notifications from a session that was switched away from are discarded.
 */
package com.qx.ide.mcu.ViewModel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view that follows the workbench window's debug context: a selection that adapts to a DSF context of a live
 * session is a supported context, anything else is not.
 */
public abstract class abstractQXIDEDebugView extends ViewPart implements IDebugContextManagerListener {

	private DebugContextManager contextManager;
	private IDebugContextService contextService;
	private Composite parent;

	/**
	 * Only events carrying the ACTIVATED flag change the followed session; events with other flags
	 * are ignored.
	 */
	private final IDebugContextListener debugContextListener = new IDebugContextListener() {
		@Override
		public void debugContextChanged(DebugContextEvent event) {
			if ((event.getFlags() & DebugContextEvent.ACTIVATED) != 0) {
				contextChanged(event.getContext());
			}
		}
	};

	/** A supported debug context was selected. */
	public abstract void handleDebugContext();

	/** The selected debug context is not supported, or its session ended. */
	public abstract void handleUnsupportedContext();

	/** Reads the target's data; runs in a job. */
	protected abstract void updateData();

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		contextManager = new DebugContextManager(this);
		contextService = DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow());
		contextService.addDebugContextListener(debugContextListener);
		contextChanged(contextService.getActiveContext());
	}

	/**
	 * Only the first element of a structured selection counts. Any other selection leaves the
	 * element null, which adapts to neither type, so the session id passed on is null.
	 */
	private void contextChanged(ISelection selection) {
		Object element = null;
		if (selection instanceof IStructuredSelection) {
			element = ((IStructuredSelection) selection).getFirstElement();
		}
		IDMContext context = Adapters.adapt(element, IDMContext.class);
		ISuspendResume target = Adapters.adapt(element, ISuspendResume.class);
		String sessionId = context == null ? null : context.getSessionId();
		// setSession returns true only when a different, live session is now followed, so
		// reselecting the same target does not rerun handleDebugContext. When it returns false, a
		// null tracker means no session is followed at all, for example after selecting an
		// unrelated element.
		if (contextManager.setSession(sessionId, target != null && target.isSuspended())) {
			handleDebugContext();
			// This is the flag just handed to setSession, so a view opened on an already suspended
			// target reads its data once without waiting for a suspend event.
			if (contextManager.targetSuspended()) {
				handleSuspend();
			}
		} else if (contextManager.getServicesTracker() == null) {
			handleUnsupportedContext();
		}
	}

	/**
	 * Called either from contextChanged or from the manager on the display thread. The job keeps
	 * updateData off that thread, and as a system job it is hidden from the progress UI.
	 */
	@Override
	public void handleSuspend() {
		Job job = new Job(Messages.AbstractQXIDEDebugView_debugger_update_job) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				updateData();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	@Override
	public void handleExited() {
		handleSession(null);
	}

	@Override
	public void handleSession(String endedSessionId) {
		contextManager.setSession(null, false);
		handleUnsupportedContext();
	}

	public DebugContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public void setFocus() {
		parent.setFocus();
	}

	@Override
	public void dispose() {
		if (contextService != null) {
			contextService.removeDebugContextListener(debugContextListener);
			contextManager.dispose();
		}
		super.dispose();
	}
}
