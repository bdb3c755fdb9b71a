/*
 * Stand-in for Eclipse CDT's DSF services tracker (org.eclipse.cdt.dsf.service.DsfServicesTracker); CDT is not on any
 * reachable registry. Finds the OSGi services registered for one DSF session, by the session id property.
 */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DsfServicesTracker {
	/** The service property that names the session a service belongs to. */
	public static final String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IDsfService.PROP_SESSION_ID"; //$NON-NLS-1$

	private final BundleContext bundleContext;
	private final String sessionId;
	private final List<ServiceReference<?>> references = new ArrayList<>();

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		this.bundleContext = bundleContext;
		this.sessionId = sessionId;
	}

	/** @return the service of that type registered for this tracker's session, or null */
	public synchronized <V> V getService(Class<V> serviceClass) {
		try {
			Collection<ServiceReference<V>> found = bundleContext.getServiceReferences(serviceClass,
					"(" + PROP_SESSION_ID + "=" + sessionId + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (ServiceReference<V> reference : found) {
				V service = bundleContext.getService(reference);
				if (service != null) {
					references.add(reference);
					return service;
				}
			}
		} catch (InvalidSyntaxException e) {
			// a session id is never a filter expression
		}
		return null;
	}

	/** Releases the services this tracker handed out. */
	public synchronized void dispose() {
		for (ServiceReference<?> reference : references) {
			bundleContext.ungetService(reference);
		}
		references.clear();
	}
}
