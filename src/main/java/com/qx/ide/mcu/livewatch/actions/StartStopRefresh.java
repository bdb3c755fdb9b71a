/*
 * Toggle action for periodic refresh of the live expressions view. Each run flips the stored flag
 * and swaps the label and icon between start and stop. It then asks the view to act on the new
 * state.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import resources.SWTResourceManager;

public class StartStopRefresh  extends Action{
	
	
	private LiveExpressionsView view;
	/**
	 * True while refreshing is on; it starts false, so the button first offers Start.
	 */
	private boolean isEnableRefresh;
	private String Start_str = Messages.StartStopRefresh_Start;
	private String Stop_str = Messages.StartStopRefresh_Stop;
	
	/**
	 * Constructor
	 */
	public StartStopRefresh(LiveExpressionsView view){
		super();
		setText(Start_str);
		isEnableRefresh = false;
		setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"refresh/start_refresh.png")));
		this.view = view;
		
	}
	
	@Override
	public void run(){
		setRefreshStart(!isEnableRefresh);
		// The flag is flipped before the view is notified, so the view can read the new state
		// through getisEnableRefresh.
		view.ifRefresh_by_tool_bar_action();
	}

	/**
	 * Public, so the view can also set the state directly; the label names what the next click
	 * does, Stop while refreshing and Start while stopped.
	 */
	public void setRefreshStart(boolean is_Refresh) {
		if(is_Refresh) {
			setText(Stop_str);
			setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"refresh/stop_refresh.png")));
		}else {
			setText(Start_str);
			setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"refresh/start_refresh.png")));
		}
	    isEnableRefresh = is_Refresh;
	}	
	
	public boolean getisEnableRefresh() {
		return isEnableRefresh;
	}
}
