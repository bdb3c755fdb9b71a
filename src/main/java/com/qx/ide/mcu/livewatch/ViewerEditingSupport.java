/*
 * Provides cell editing for the expression and value columns of the live expressions tree, with
 * one text editor per column. canEdit allows top-level normal expressions in the expression column
 * and editable ones in the value column. getValue seeds the editor and records the original text.
 * setValue then creates, re-evaluates or assigns through the view's model, refreshing the table
 * after expression changes.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.livewatch.objects.Expression;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * 单元格编辑监听
 * 
 */
class ViewerEditingSupport extends EditingSupport {

	private final LiveExpressionsView liveExpressionsView;
	private LiveExpressionsView.ColumnId columnId;
	private TextCellEditor editor;
	/**
	 * Set by getValue, with null stored as the empty string, and compared in setValue so that an
	 * unchanged value is not written back.
	 */
	private Object fEditorOriginalValue;

	public ViewerEditingSupport(LiveExpressionsView liveExpressionsView, TreeViewer viewer,
			LiveExpressionsView.ColumnId columnId) {
		super(viewer);
		this.liveExpressionsView = liveExpressionsView;
		this.columnId = columnId;
		editor = new TextCellEditor(viewer.getTree());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		boolean ret = false;
		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			switch (columnId) {
			case COLUMN_EXPRESSION:
				if (expr.getParent() == null && expr.isNormalExpression())
					ret = true;
				break;
			case COLUMN_VALUE:
				ret = expr.isEditable();
				break;

			default:
				break;
			}
		}
		return ret;
	}

	/*
	 * 获取单元格内容显示值
	 */
	@Override
	protected Object getValue(Object element) {
		Object ret = null;
		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			// With no column id the address is shown, the same as for COLUMN_ADDRESS.
			if (columnId == null) {
				ret = expr.getAddress();
			} else {
				switch (columnId) {
				case COLUMN_EXPRESSION:
					String gdbExpression = expr.getExpression();
					ret = gdbExpression == null ? "" : gdbExpression; //$NON-NLS-1$
					break;
				case COLUMN_VALUE:
					ret = expr.getValue();
					break;
				case COLUMN_ADDRESS:
					ret = expr.getAddress();
					break;

				default:
					break;
				}
			}
		}
		fEditorOriginalValue = (ret == null ? "" : ret); //$NON-NLS-1$
		return ret;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof Expression && value instanceof String) {
			Expression expr = (Expression) element;
			switch (columnId) {
			case COLUMN_EXPRESSION:

				// Input is trimmed, so "  x  " becomes "x", and blank input is ignored. A row with
				// a null expression string creates a new expression; otherwise the model
				// re-evaluates only if the text differs from the current one.
				String newExpression = ((String) value).trim();
				if (!newExpression.isEmpty()) {
					if (expr.getExpression() != null) {
						// If the expression is edited, a new debugger variable is created and
						// the old is disposed
						if (!newExpression.equals(expr.getExpression())) {
							liveExpressionsView.fExpressions.reevaluate(expr, newExpression);
							liveExpressionsView.refreshTable();
						}
					} else {
						liveExpressionsView.fExpressions.createExpression(newExpression);
						liveExpressionsView.refreshTable();
					}
				}
				break;
			case COLUMN_VALUE:

				String newValue = ((String) value).trim();
				// The trimmed input is compared with the untrimmed original, so an original "5"
				// and an input of " 5 " count as unchanged and nothing is assigned.
				if (!newValue.equals(fEditorOriginalValue)) {
					liveExpressionsView.fExpressions.assignExpression(expr, newValue);
				}
				break;

			default:
				break;
			}
		}
	}
}
