/*
 * Stand-in for Eclipse CDT's DSF data model context (org.eclipse.cdt.dsf.datamodel.IDMContext); CDT is not on any
 * reachable registry. Only the member the plug-in calls.
 */
package org.eclipse.cdt.dsf.datamodel;

public interface IDMContext {

	/** @return the id of the DSF session this context belongs to */
	String getSessionId();
}
