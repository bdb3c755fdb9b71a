/*
 * Toolbar action that clears the expressions from the view's data model and redraws the table.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressions;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import resources.SWTResourceManager;

public class RemoveAllAction extends Action{
	private LiveExpressionsView view;
	
	public RemoveAllAction(LiveExpressionsView view){
		super();
		setText(Messages.RemoveAllAction_removeAll);
		setDisabledImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"dlcl16/rem_all_co.gif")));
		setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"elcl16/rem_all_co.gif")));
		this.view = view;
	}
	
	@Override
	public void run(){
		LiveExpressions expressions = view.getDataModel();
		// The model counts the empty placeholder row, so a size of one or less means there is
		// nothing to remove, and the redraw is skipped.
		if (expressions.getSize() > 1){ // more than the empty line exists
			expressions.removeAllExpressions();
			view.refreshTable();
		}
	}
}
