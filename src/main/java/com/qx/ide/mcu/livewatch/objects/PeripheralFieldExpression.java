/*
 * Wraps one register field of a named peripheral for the live watch; Expression.setPeripheralObj
 * tags an expression holding one as PERIPHERAL_FIELD. Its label joins the peripheral and field
 * names with a dot, and refreshGDBExpression re-reads the gdb expression for that pair from the
 * chip definitions that JalreTecManager currently selects.
 */
package com.qx.ide.mcu.livewatch.objects;

import com.qx.ide.mcu.livewatch.Activator;

import org.eclipse.swt.graphics.Image;

import jalretec.Object.JalreTecManager;

import resources.SWTResourceManager;

public class PeripheralFieldExpression implements IPeripheralObj {
	private String fieldName;
	private String parentName;
	private String fGdbExpression;
	public PeripheralFieldExpression(String fieldName, String peripheralName, String GdbExpression){
		this.fieldName = fieldName;
		this.parentName = peripheralName;
		this.fGdbExpression = GdbExpression;
	}
	
	@Override
	public String getGdbExpression() {
		return fGdbExpression;
	}
	@Override
	public String getName() {
		return fieldName;
	}
	@Override
	public String getDescribe() {
		// For peripheral "UART0" and field "CR" the label is "UART0.CR".
		return parentName+"."+fieldName;
	}
	@Override
	public Image getImage() {
	     return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "peripherals/register_obj.png");
	}
	@Override
	public String getParentName() {
		return parentName;
	}

	@Override
	public void setGDBExpression(String GDBExpression) {
		fGdbExpression = GDBExpression;
	}

	@Override
	public void refreshGDBExpression() {
		// Empty when the current definitions lack the peripheral or that field within it.
		fGdbExpression = JalreTecManager.getDefault()
				.getSpecifyFieldGDBExpression(parentName, fieldName);	
	}

}
