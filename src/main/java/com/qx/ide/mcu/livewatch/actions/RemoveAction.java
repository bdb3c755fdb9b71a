/*
 * Context action that deletes the first selected expression from the view's data model and then
 * redraws the table.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;
import com.qx.ide.mcu.livewatch.objects.Expression;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeSelection;

import resources.SWTResourceManager;

public class RemoveAction extends Action {
	private LiveExpressionsView view;
	
	public RemoveAction(LiveExpressionsView view){
		super();
		setText(Messages.RemoveAction_remove);
		// Separate disabled and enabled icons are loaded from the plugin bundle's dlcl16 and
		// elcl16 folders.
		setDisabledImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"dlcl16/rem_co.gif")));
		setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"elcl16/rem_co.gif")));
		this.view = view;
	}
	
	@Override
	public void run(){
		ITreeSelection selection= view.getSelection();
		if (selection!=null) {
			Object element = selection.getFirstElement();
			if (element instanceof Expression){
				Expression exprToRem = (Expression) element;
				// Only top-level rows with an expression string are removed: child rows of a block
				// (non-null parent) and the empty placeholder row are skipped, and nothing is
				// redrawn for them.
				if (exprToRem.getParent() == null && exprToRem.getExpression() != null){ // do not remove row from block or empty lines
					view.getDataModel().removeExpression(exprToRem);
					view.refreshTable();
				}
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
}
