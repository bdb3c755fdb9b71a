/*
 * Submenu of the live expressions view that holds one NumberFormatAction per format code and lets
 * the view enable or disable those entries together.
 */
package com.qx.ide.mcu.livewatch.actions;

import com.qx.ide.mcu.livewatch.LiveExpressionsView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;

public class NumberFormatMenu extends MenuManager {

	public static final String NUMBER_FORMAT_MENU_LABEL = Messages.NumberFormatMenu_numberFormat;
	/**
	 * Format codes passed to NumberFormatAction, which stores them on expressions and uses them to
	 * pick each entry's label.
	 */
	public static final int FORMAT_DEFAULT = 0;
	public static final int FORMAT_HEX = 1;
	public static final int FORMAT_DEC = 2;
	public static final int FORMAT_OCTAL = 3;
	public static final int FORMAT_BINARY = 4;
	public static final int FORMAT_STRING = 5;
	public static final String NUMBER_FORMAT_MENU_ID = "number_format_menu_id"; //$NON-NLS-1$
	
	private Action actionDef, actionHex, actionDec, actionOct, actionBin;
	
	public NumberFormatMenu(LiveExpressionsView view) {
		super(NUMBER_FORMAT_MENU_LABEL, NUMBER_FORMAT_MENU_ID);
		actionDef = new NumberFormatAction(FORMAT_DEFAULT, view);
		actionHex = new NumberFormatAction(FORMAT_HEX, view);
		actionDec = new NumberFormatAction(FORMAT_DEC, view);
		actionOct = new NumberFormatAction(FORMAT_OCTAL, view);
		actionBin = new NumberFormatAction(FORMAT_BINARY, view);
		
		// Entries appear in the order added: default, hex, decimal, octal, binary.
		add(actionDef);
		add(actionHex);
		add(actionDec);
		add(actionOct);
		add(actionBin);
	}
	
	/**
	 * Applies the same enabled state to each of the five format actions held in the fields above.
	 */
	public void setEnabled(boolean enabled) {
		actionDef.setEnabled(enabled);
		actionHex.setEnabled(enabled);
		actionDec.setEnabled(enabled);
		actionOct.setEnabled(enabled);
		actionBin.setEnabled(enabled);
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
}
