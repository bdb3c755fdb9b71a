/*
 * Stand-in for Eclipse CDT's DSF run control service events (org.eclipse.cdt.dsf.debug.service.IRunControl); CDT is
 * not on any reachable registry. Only the events the plug-in listens to.
 */
package org.eclipse.cdt.dsf.debug.service;

public interface IRunControl {

	/** The target stopped. */
	interface ISuspendedDMEvent {
	}

	/** The target runs again. */
	interface IResumedDMEvent {
	}

	/** The debugged program exited. */
	interface IExitedDMEvent {
	}
}
