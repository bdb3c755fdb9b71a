/*
 * Common view of a watched peripheral or field: name, label, icon, and a gdb expression that can
 * be set or refreshed.
 */
package com.qx.ide.mcu.livewatch.objects;

import org.eclipse.swt.graphics.Image;

public interface IPeripheralObj {
	public String getName();
	public String getDescribe();
	public Image getImage();
	public String getGdbExpression();
	public String getParentName();
	public void setGDBExpression(String GDBExpression);

	public void refreshGDBExpression();
}
