/*
 * Supplies the text, font, icon and background for one column of the live expression tree. The
 * column is chosen by the id passed to the constructor, and each getter returns null for elements
 * that are not Expression objects. What a cell shows depends on the expression row itself: whether
 * it is the empty placeholder row, a peripheral or a normal expression, in scope, complex, or an
 * array block. It also depends on the view state, read from the owning view on every call, so a
 * DEBUG_LIVE view shows live values while a DEBUG view shows a not-available message.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.debug.chipTypes.ChipTypeGetter;
import com.qx.ide.mcu.livewatch.objects.ArrayBlock;
import com.qx.ide.mcu.livewatch.objects.Expression;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import resources.SWTResourceManager;

class ViewerLabelProvider extends ColumnLabelProvider {

	private final LiveExpressionsView liveExpressionsView;
	/**
	 * Shown in the value and address cells when an expression is out of scope while the view is
	 * live.
	 */
	private final String EXPR_NOT_IN_CONTEXT_MSG = Messages.ValueColumnLabelProvider_failedToEvaluateExpression;
	/**
	 * Prefix for the value and address cells of a peripheral row whose expression string is empty;
	 * the current chip type is appended to it.
	 */
	private final String UNSUPPORTFORCHIP = "Unavailable at ";
	private final String FEATURE_NOT_AVAIL_MSG = Messages.ValueColumnLabelProvider_featureNotAvailable;

	/**
	 * Selects which column this provider labels, and every getter switches on it; getText also
	 * accepts a null id and then shows the address text.
	 */
	private LiveExpressionsView.ColumnId columnId;


	/**
	 * Constructor
	 */
	public ViewerLabelProvider(LiveExpressionsView liveExpressionsView, LiveExpressionsView.ColumnId columnId) {
		this.liveExpressionsView = liveExpressionsView;
		this.columnId = columnId;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellLabelProvider#getFont(java.lang.Object)
	 */
	@Override
	public Font getFont(Object element) {
		Font ret = null;

		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			switch (columnId) {
			case COLUMN_EXPRESSION:
				// A null expression string marks the empty placeholder row, which is drawn in
				// italics to set it apart from real expressions.
				if (expr.getExpression() == null) {
					FontRegistry fontReg = JFaceResources.getFontRegistry();
					ret = fontReg.getItalic(JFaceResources.DEFAULT_FONT);
				}
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/* (non-Javadoc)	
	 * @see org.eclipse.jface.viewers.CellLabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		Image ret = null;

		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			if (columnId == LiveExpressionsView.ColumnId.COLUMN_EXPRESSION) {
				// Peripheral rows (non-normal expressions with a string) return their own image at
				// once and skip the scope and type checks below.
				if (expr.getExpression() != null && !expr.isNormalExpression()) {
					return expr.getPeripheralImage();
				} 
			}
				
			
			switch (columnId) {
			case COLUMN_EXPRESSION:
				if (expr.getExpression() != null) { // regular expression
					// In the live state an out-of-scope expression gets no icon; array blocks are
					// always treated as in scope.
					if (liveExpressionsView.getViewState() == ViewState.DEBUG_LIVE) {
						// no image when the expression is out of scope
						if (expr.inContext() || (expr instanceof ArrayBlock)) { // expression is in scope
							// Complex rows get an array-partition, pointer or aggregate icon
							// depending on their kind; scalar rows get the plain variable icon.
							if (expr.isComplex()) {
								if (expr instanceof ArrayBlock)
									ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "arraypartition_obj.gif");
								else {
									// checkType classifies the type string, and only a CLASS_PTR
									// result gets the pointer icon.
									if(LiveExpressions.checkType(expr.getType()) == LiveExpressions.CLASS_PTR)
										ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "var_pointer.gif");
									
									else
										ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "var_aggr.gif");
								}
							} else {
								ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "variable_view.gif");
							}
						}
					} else {
						// Outside the live state every regular expression shows the generic watch
						// icon, whatever its scope.
						ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "watch_exp.gif");
					}
				} else { // expression column is empty 
					// The placeholder row shows the add-expression icon.
					ret = SWTResourceManager.getImage(Activator.getDefault().getBundle(), "monitorexpression_tsk.gif");
				}
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		String ret = null;

		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			String expression = expr.getExpression();
			// With no column id the cell shows the address, following the same scope rules as the
			// address column.
			if(null == columnId) {
				if(null != expression) {
					if(liveExpressionsView.getViewState() == ViewState.DEBUG_LIVE) {
						if(expr.inContext() || (expr instanceof ArrayBlock)) {
							ret = expr.getAddress();
						}else {
							ret = EXPR_NOT_IN_CONTEXT_MSG;
						}				
					}
		
					// Checked after the live branch, so in the DEBUG state the not-available
					// message replaces anything set above; in any other state besides DEBUG_LIVE
					// the result stays null.
					if (liveExpressionsView.getViewState() == ViewState.DEBUG) {
						ret = FEATURE_NOT_AVAIL_MSG;
					}
				}
			}else {
				//根据每个列的ID来标记
				switch (columnId) {
				case COLUMN_EXPRESSION:
					if (expression != null){ // regular expression
						// Peripheral rows show their description instead of the raw expression
						// string.
						if(!expr.isNormalExpression()){
							ret = expr.getPeripheralDescribe();
						}else {
							ret = expression;
						}
					}else {
						// The placeholder row shows a prompt to add a new expression.
						ret = Messages.ExprColumnLabelProvider_addNewExpression;
					}
					break;
				case COLUMN_TYPE:
					if (expression != null) {// regular expression
						ret = expr.getType();
					}
					break;
				case COLUMN_VALUE:
					if (expression != null){ // regular expression
						if (liveExpressionsView.getViewState() == ViewState.DEBUG_LIVE) {
							// A peripheral row with an empty expression string has no value on the
							// current chip, so the chip type is reported instead of a value.
							if (!expr.isNormalExpression() && expr.getExpression().isEmpty()) {
								ret = UNSUPPORTFORCHIP + ChipTypeGetter.getInstance().getCurrentChipType();
							}else {
								if (expr.inContext() || (expr instanceof ArrayBlock)) { // expression is in scope
									ret = expr.getValue();
								} else { // expression out of scope
									ret = EXPR_NOT_IN_CONTEXT_MSG;
								}
							}
							
						}
						// Check view state
						if (liveExpressionsView.getViewState() == ViewState.DEBUG) {
							// Runs after the live branch, so in the DEBUG state this message
							// always wins over a value.
							ret = FEATURE_NOT_AVAIL_MSG;
						}
					}
					break;
				case COLUMN_ADDRESS:
					if (expression != null){ // regular expression
						if (liveExpressionsView.getViewState() == ViewState.DEBUG_LIVE) {
							// Mirrors the value column: the chip message for unsupported
							// peripherals, the address when in scope, and the out-of-scope message
							// otherwise, with the DEBUG override below.
							if (!expr.isNormalExpression() && expr.getExpression().isEmpty()) {
								ret = UNSUPPORTFORCHIP + ChipTypeGetter.getInstance().getCurrentChipType();
							}else {
								if (expr.inContext() || (expr instanceof ArrayBlock)) { // expression is in scope
									ret = expr.getAddress();
								} else { 
									ret = EXPR_NOT_IN_CONTEXT_MSG;
								}
							}
							
						}
						if (liveExpressionsView.getViewState() == ViewState.DEBUG) {
							ret = FEATURE_NOT_AVAIL_MSG;
						}
					}
					break;
				default :
					break;
				}				
			}			
		}
		return ret;
	}

	@Override
	public Color getBackground(Object element) {
		Color bgColor = null;

		if (element instanceof Expression) {
			Expression node = (Expression) element;
			// Only rows that report themselves as not pristine get the debug UI's changed-value
			// background, and only in the value column.
			if (!node.isPristine()) {
				switch (columnId) {
				case COLUMN_VALUE:
					bgColor = DebugUIPlugin.getPreferenceColor(IDebugUIConstants.PREF_CHANGED_VALUE_BACKGROUND);
					break;
				default:
					break;
				}
			}
		}

		return bgColor;
	}
	
}
