/*
 * Radio-style menu action that applies one number format, given as a NumberFormatMenu format code,
 * to the first selected expression. The code picks the label in the constructor. On run it is
 * stored on the expression and passed to the data model, and then the table is redrawn.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.LiveExpressionsView;
import com.qx.ide.mcu.livewatch.objects.Expression;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ITreeSelection;

public class NumberFormatAction extends Action{
	
	
	public static final String FORMAT_DEFAULT_LABEL = Messages.NumberFormatAction_default;
	public static final String FORMAT_HEX_LABEL = Messages.NumberFormatAction_hex;
	public static final String FORMAT_DEC_LABEL = Messages.NumberFormatAction_decimal;
	public static final String FORMAT_OCTAL_LABEL = Messages.NumberFormatAction_octal;
	public static final String FORMAT_BINARY_LABEL = Messages.NumberFormatAction_binary;
	public static final String FORMAT_STRING_LABEL = Messages.NumberFormatAction_string;
	
	private LiveExpressionsView view;
	
	/**
	 * Format code from the NumberFormatMenu constants; it picks the label and is written to the
	 * expression on each run.
	 */
	private int type;
	
	/**
	 * Constructor
	 */
	public NumberFormatAction(int type, LiveExpressionsView view){
		// Built with an empty label and the radio style; the real label is set below from the
		// format code, e.g. FORMAT_HEX gives the hex label.
		super("",IAction.AS_RADIO_BUTTON);
		this.type = type;
		this.view = view;
		switch(type) {
		case NumberFormatMenu.FORMAT_DEFAULT:
			setText(FORMAT_DEFAULT_LABEL);
			break;
		case NumberFormatMenu.FORMAT_HEX:
			setText(FORMAT_HEX_LABEL);
			break;
		case NumberFormatMenu.FORMAT_DEC:
			setText(FORMAT_DEC_LABEL);
			break;
		case NumberFormatMenu.FORMAT_OCTAL:
			setText(FORMAT_OCTAL_LABEL);
			break;
		case NumberFormatMenu.FORMAT_BINARY:
			setText(FORMAT_BINARY_LABEL);
			break;
		case NumberFormatMenu.FORMAT_STRING:
			setText(FORMAT_STRING_LABEL);
		default:
			break;
		}
	}
	
	@Override
	public void run(){
		ITreeSelection selection= view.getSelection();
		if (selection!=null) {
			Object element = selection.getFirstElement();
			if (element instanceof Expression){
				Expression exprToFormat = (Expression) element;
				// The format is stored even on the empty placeholder row, but only rows with an
				// expression string are passed to the model and redrawn.
				exprToFormat.setFormat(type);
				if (exprToFormat.getExpression() != null){ // do not refresh empty lines
					view.getDataModel().changeNumberFormat(exprToFormat);
					view.refreshTable();
				}
			}
		}
		super.run();
	}
}
