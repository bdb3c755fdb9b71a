/*
 * Toolbar action that asks the live expressions view for a single refresh through refreshOnce,
 * separate from the periodic refresh toggled by StartStopRefresh.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import resources.SWTResourceManager;

public class UpdataOnceAction extends Action{
	
	
	private LiveExpressionsView view;
	
	/**
	 * Constructor
	 */
	public UpdataOnceAction(LiveExpressionsView view){
		super();
		
		setText(Messages.UpdataOnceAction);
		setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"refresh/refresh_nav.gif")));
		this.view = view;
		
	}
	
	@Override
	public void run(){
		view.refreshOnce();
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
}
