/*
 * Stand-in for Eclipse CDT's DSF session (org.eclipse.cdt.dsf.service.DsfSession); CDT is not on any reachable
 * registry. Keeps the registry of live sessions, tells the ended-listeners when one ends, and dispatches a session's
 * events, on the session's own thread, to the @DsfServiceEventHandler methods of its event listeners.
 */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Filter;

public class DsfSession {

	/** Told when a session ends. */
	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final Map<String, DsfSession> sessions = new ConcurrentHashMap<>();
	private static final List<SessionEndedListener> endedListeners = new CopyOnWriteArrayList<>();
	private static final AtomicInteger nextId = new AtomicInteger();

	private final String id;
	private final List<Object> eventListeners = new CopyOnWriteArrayList<>();
	private final ExecutorService executor;

	private DsfSession(String id) {
		this.id = id;
		this.executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "DSF session " + id)); //$NON-NLS-1$
	}

	/** Starts a new session and makes it known by its id. */
	public static DsfSession startSession() {
		DsfSession session = new DsfSession(String.valueOf(nextId.getAndIncrement()));
		sessions.put(session.getId(), session);
		return session;
	}

	/** Ends the session: it is no longer known, and the ended-listeners are told on the session's thread. */
	public static void endSession(DsfSession session) {
		if (sessions.remove(session.getId()) != null) {
			session.executor.execute(() -> {
				for (SessionEndedListener listener : endedListeners) {
					listener.sessionEnded(session);
				}
			});
			session.executor.shutdown();
		}
	}

	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public static boolean isSessionActive(String sessionId) {
		return getSession(sessionId) != null;
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		endedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		endedListeners.remove(listener);
	}

	public String getId() {
		return id;
	}

	/** Adds a listener whose @DsfServiceEventHandler methods get this session's events (the filter is not used). */
	public void addServiceEventListener(Object listener, Filter filter) {
		eventListeners.add(listener);
	}

	public void removeServiceEventListener(Object listener) {
		eventListeners.remove(listener);
	}

	/** Hands the event, on the session's thread, to each handler method whose parameter accepts it. */
	public void dispatchEvent(Object event, Dictionary<String, ?> serviceProperties) {
		try {
			executor.execute(() -> dispatch(event));
		} catch (RejectedExecutionException e) {
			// the session has ended
		}
	}

	private void dispatch(Object event) {
		for (Object listener : eventListeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
