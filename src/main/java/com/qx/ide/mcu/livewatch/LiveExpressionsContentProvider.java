/*
 * Feeds a JFace tree viewer from the live-expression model: an ArrayList input gives the top-level
 * rows, and complex expressions give child rows that are fetched from GDB on first request.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.livewatch.objects.Expression;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LiveExpressionsContentProvider implements ITreeContentProvider {

    private LiveExpressionsView view;

    public LiveExpressionsContentProvider(LiveExpressionsView view) {
        this.view = view;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    /**
     * A complex expression with no children yet triggers a synchronous fetchChildren on the view's
     * data model, which holds the model lock during GDB calls; later calls return the cached
     * children. Anything else returns null.
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ArrayList<?>) {
            return ((ArrayList<?>) parentElement).toArray();
        } else if (parentElement instanceof Expression) {
            Expression expr = (Expression) parentElement;
            if (expr.isComplex()) {
                if (expr.getExpressions().size() == 0) {
                    // fetch children
                    view.getDataModel().fetchChildren(expr);
                }
                return expr.getExpressions().toArray();
            }
        }
        return null;
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof Expression) {
            return ((Expression) element).getParent();
        }
        return null;
    }

    /**
     * Reports children for any complex expression without fetching them, so the expand control
     * appears before GDB is asked.
     */
    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof Expression) {
            if (((Expression) element).isComplex()) {
                return true;
            }
        }
        return false;
    }
}
