/*
 * Wraps a whole peripheral for the live watch, keyed by its name; Expression.setPeripheralObj tags
 * an expression holding one as PERIPHERAL. The gdb expression is set at construction or by
 * setGDBExpression, and refreshGDBExpression reloads it from the chip definitions that
 * JalreTecManager currently selects.
 */
package com.qx.ide.mcu.livewatch.objects;

import com.qx.ide.mcu.livewatch.Activator;

import org.eclipse.swt.graphics.Image;

import jalretec.Object.JalreTecManager;

import resources.SWTResourceManager;

public class PeripheralExpression implements IPeripheralObj {
	private String peripheralName;
	private String fGdbExpression;
	public PeripheralExpression(String Name, String GdbExpression){
		peripheralName = Name;
		fGdbExpression = GdbExpression;
	}
	
	@Override
	public String getName() {
		return peripheralName;
	}

	@Override
	public String getGdbExpression() {
		return fGdbExpression;
	}

	@Override
	public String getDescribe() {
		return peripheralName;
	}

	@Override
	public Image getImage() {
	     return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "peripherals/peripheral.png");
	}

	/**
	 * A peripheral is top level, so it reports no parent name.
	 */
	@Override
	public String getParentName() {
		return null;
	}

	@Override
	public void setGDBExpression(String GDBExpression) {
		fGdbExpression = GDBExpression;
	}


	@Override
	public void refreshGDBExpression() {
		// Becomes an empty string when the current chip has no definitions or no peripheral of
		// this name.
		fGdbExpression = JalreTecManager.getDefault()
				.getSpecifyPeripheralGDBExpression(peripheralName);		
	}

}
