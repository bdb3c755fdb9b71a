package com.qx.ide.mcu.livewatch;

/**
 * 显示状态
 * 
 */
public enum ViewState {
	/**没有调试环境*/
	NO_DEBUG,
	/**调试环境*/
	DEBUG,
	/**调试环境（实时数据服务可用）*/
	DEBUG_LIVE,
	/**轮询变量*/
	LIVE_POLL
}
