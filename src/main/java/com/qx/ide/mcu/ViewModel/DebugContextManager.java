package com.qx.ide.mcu.ViewModel;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

/**
 * Follows one DSF session: its services, whether its target is suspended, and its events, which reach the listener
 * on the display thread.
 */
public class DebugContextManager implements DsfSession.SessionEndedListener {

	private final IDebugContextManagerListener listener;
	private volatile DsfSession session;
	private DsfServicesTracker servicesTracker;
	private volatile boolean suspended;

	public DebugContextManager(IDebugContextManagerListener listener) {
		this.listener = listener;
		DsfSession.addSessionEndedListener(this);
	}

	/**
	 * Follows the session with that id, or none when it is null or not active.
	 * 
	 * @return whether the followed session changed to an active one
	 */
	public synchronized boolean setSession(String sessionId, boolean targetSuspended) {
		DsfSession newSession = DsfSession.getSession(sessionId);
		if (newSession != null && newSession == session) {
			return false;
		}
		if (session != null) {
			session.removeServiceEventListener(this);
			servicesTracker.dispose();
			servicesTracker = null;
		}
		session = newSession;
		if (session == null) {
			return false;
		}
		suspended = targetSuspended;
		servicesTracker = new DsfServicesTracker(FrameworkUtil.getBundle(getClass()).getBundleContext(), sessionId);
		session.addServiceEventListener(this, null);
		return true;
	}

	public synchronized DsfServicesTracker getServicesTracker() {
		return servicesTracker;
	}

	public boolean targetSuspended() {
		return suspended;
	}

	public void dispose() {
		DsfSession.removeSessionEndedListener(this);
		setSession(null, false);
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent event) {
		suspended = true;
		notifyListener(session, listener::handleSuspend);
	}

	@DsfServiceEventHandler
	public void eventDispatched(IResumedDMEvent event) {
		suspended = false;
		notifyListener(session, listener::handleResume);
	}

	@DsfServiceEventHandler
	public void eventDispatched(IExitedDMEvent event) {
		notifyListener(session, listener::handleExited);
	}

	@Override
	public void sessionEnded(DsfSession endedSession) {
		notifyListener(endedSession, () -> listener.handleSession(endedSession.getId()));
	}

	/** Runs the notification on the display thread, while the session that sent it is still followed. */
	private void notifyListener(DsfSession from, Runnable notification) {
		Display.getDefault().asyncExec(() -> {
			if (from != null && from == session) {
				notification.run();
			}
		});
	}
}
