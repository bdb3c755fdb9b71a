package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.livewatch.objects.Expression;

/**
 * These listeners are notified when an expression's value is updated.
 */
public interface ILiveExpressionsListener {

	void expressionUpdate(Expression expression);

}
