/*
 * Stand-in for the GDB/OpenOCD debug launch's target: the stand-in device run under GDB. It opens a DSF session,
 * registers the live-data service in OSGi under the session id, shows in the Debug view with Suspend / Resume /
 * Terminate, adapts to the session's IDMContext, and turns GDB's *stopped, *running and exit into the DSF events.
 */
package qxliveview.stubs;

import ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata.IGDBLiveDataService;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

public class StandInDebugTarget extends DebugElement implements IDebugTarget {
	private final ILaunch launch;
	private final DsfSession session = DsfSession.startSession();
	private final IDMContext context = session::getId;
	final GdbLiveDataService gdb;
	private final ServiceRegistration<IGDBLiveDataService> registration;
	private volatile boolean suspended;
	private volatile boolean terminated;

	public StandInDebugTarget(ILaunch launch, File program) throws IOException {
		super(null);
		this.launch = launch;
		gdb = new GdbLiveDataService(program, this::gdbEvent);
		Hashtable<String, String> properties = new Hashtable<>();
		properties.put(DsfServicesTracker.PROP_SESSION_ID, session.getId());
		registration = FrameworkUtil.getBundle(getClass()).getBundleContext()
				.registerService(IGDBLiveDataService.class, gdb, properties);
		fireCreationEvent();
		gdb.command("-exec-run"); //$NON-NLS-1$
	}

	private void gdbEvent(MIRecord record) {
		if (record == null) {
			terminated = true;
			registration.unregister();
			DsfSession.endSession(session);
			fireTerminateEvent();
		} else if ("running".equals(record.resultClass)) { //$NON-NLS-1$
			suspended = false;
			fireResumeEvent(DebugEvent.CLIENT_REQUEST);
			session.dispatchEvent(new IRunControl.IResumedDMEvent() {
			}, null);
		} else if ("stopped".equals(record.resultClass)) { //$NON-NLS-1$
			String reason = record.get("reason"); //$NON-NLS-1$
			if (reason != null && reason.startsWith("exited")) { //$NON-NLS-1$
				session.dispatchEvent(new IRunControl.IExitedDMEvent() {
				}, null);
				gdb.exit();
			} else {
				suspended = true;
				fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
				session.dispatchEvent(new IRunControl.ISuspendedDMEvent() {
				}, null);
			}
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IDMContext.class) {
			return adapter.cast(context);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public String getModelIdentifier() {
		return "QXLiveView.stubs"; //$NON-NLS-1$
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getName() {
		return "Stand-in MCU (gdb, session " + session.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() throws DebugException {
		gdb.exit();
	}

	@Override
	public boolean canResume() {
		return !terminated && suspended;
	}

	@Override
	public boolean canSuspend() {
		return !terminated && !suspended;
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	@Override
	public void resume() throws DebugException {
		gdb.command("-exec-continue --all"); //$NON-NLS-1$
	}

	@Override
	public void suspend() throws DebugException {
		gdb.command("-exec-interrupt --all"); //$NON-NLS-1$
	}

	@Override
	public IProcess getProcess() {
		return null;
	}

	@Override
	public IThread[] getThreads() {
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}
}
