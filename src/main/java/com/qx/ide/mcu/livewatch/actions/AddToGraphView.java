/*
 * Context action that hands the first selected Expression in the live expressions view to the data
 * model's addToListenExpression. A null selection, or a first element that is not an Expression,
 * is ignored.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.Activator;
import com.qx.ide.mcu.livewatch.LiveExpressions;
import com.qx.ide.mcu.livewatch.LiveExpressionsView;
import com.qx.ide.mcu.livewatch.objects.Expression;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeSelection;

import resources.SWTResourceManager;

public class AddToGraphView extends Action {
	private LiveExpressionsView view;
	
	public AddToGraphView(LiveExpressionsView view){
		super();
		setText(Messages.AddToGraphViewAction);
		setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"open_views.gif")));
		this.view = view;
	}
	
	@Override
	public void run(){
		LiveExpressions expressions = view.getDataModel();
		ITreeSelection selection= view.getSelection();
		if (selection!=null) {
			// Only the first element is used, so a multi-row selection adds just one expression.
			Object element = selection.getFirstElement();
			if (element instanceof Expression){
				Expression exprToAdd = (Expression) element;
				expressions.addToListenExpression(exprToAdd);
			}
		}
	}
}
