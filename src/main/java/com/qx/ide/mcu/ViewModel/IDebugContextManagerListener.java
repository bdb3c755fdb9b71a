package com.qx.ide.mcu.ViewModel;

public interface IDebugContextManagerListener {

	void handleSession(String terminateSession);

	void handleSuspend();

	void handleResume();

	void handleExited();
	
}
