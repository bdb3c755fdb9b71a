/*
 * Callback interface for a debug session id and for suspend, resume and exit events.
 */
package com.qx.ide.mcu.ViewModel;

public interface IDebugContextManagerListener {

	void handleSession(String endedSessionId);

	void handleSuspend();

	void handleResume();

	void handleExited();
	
}
