/*
 * Eclipse view that shows live watch expressions in a four-column tree and keeps a LiveExpressions
 * model in step with the debug session. The constructor subscribes the view to model change events
 * and publishes the model as an OSGi service, and dispose withdraws it. createPartControl builds
 * the columns, cell editing, context menu and toolbar actions. handleDebugContext and
 * handleUnsupportedContext switch viewState and attach or detach the GDB live data service, while
 * handleResume and handleSuspend turn auto-update on and off. Model callbacks and refreshes are
 * posted to the SWT display thread before they touch the viewer.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.ViewModel.abstractQXIDEDebugView;
import com.qx.ide.mcu.livewatch.actions.AddToGraphView;
import com.qx.ide.mcu.livewatch.actions.NumberFormatMenu;
import com.qx.ide.mcu.livewatch.actions.RemoveAction;
import com.qx.ide.mcu.livewatch.actions.RemoveAllAction;
import com.qx.ide.mcu.livewatch.actions.StartStopRefresh;
import com.qx.ide.mcu.livewatch.actions.UpdataOnceAction;
import com.qx.ide.mcu.livewatch.objects.Expression;
import com.qx.ide.mcu.livewatch.objects.IPeripheralObj;
import com.qx.ide.mcu.livewatch.objects.PeripheralExpression;
import com.qx.ide.mcu.livewatch.objects.PeripheralFieldExpression;

import ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata.IGDBLiveDataService;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import resources.SWTResourceManager;

public class LiveExpressionsView extends abstractQXIDEDebugView implements ILiveExpressionsListener {
	private Tree tree;
	private TreeViewer fTreeView;
	private TreeColumn typeColumn;
	private TreeColumn valueColumn;
	private TreeColumn addressColumn;
	private TreeColumn exprColumn;
	private TreeViewerColumn exprViewerColumn;
	private RemoveAction removeAction;
	private AddToGraphView addToGraphViewAction;
	private RemoveAllAction removeAllAction;
	private UpdataOnceAction updataOnceAction;
	private StartStopRefresh startstopRefresh;
	private NumberFormatMenu numberFormatMenu;
	/**
	 * Package-private because ViewerEditingSupport calls the model directly to create, re-evaluate
	 * and assign expressions.
	 */
	LiveExpressions fExpressions = new LiveExpressions();
	private ViewState viewState;
	/**
	 * Mirrors the last value passed to set_Start_Stop.
	 */
	private Boolean datamodel_is_Updating;
	/**
	 * Handle returned by registerService; dispose unregisters through it, so it is set once in the
	 * constructor.
	 */
	private ServiceRegistration<?> liveExpressionRegistration;

	/**
	 * Tells each ViewerLabelProvider and ViewerEditingSupport instance which column it serves; one
	 * instance is created per column.
	 */
	enum ColumnId {
		COLUMN_EXPRESSION, COLUMN_TYPE, COLUMN_VALUE, COLUMN_ADDRESS
	}

	public LiveExpressionsView() {
		// 注册OSGI服务
		fExpressions.addExpressionListener(this);
		// The listener is attached before the model is published as a service.
		this.registerLiveExpression(fExpressions);
	}

	/**
	 * Registers the model under the LiveExpressions class name with no properties, so other
	 * bundles can look it up; the returned registration is kept for dispose.
	 */
	private void registerLiveExpression(LiveExpressions LiveExpression) {
		// 1.获取bundle上下文
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();
		// 2.注册服务（服务名称，服务对象）
		liveExpressionRegistration = context.registerService(LiveExpressions.class.getName(), LiveExpression, null);
	}

	/**
	 * Create contents of the view part
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);

		fTreeView = new TreeViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
		tree = fTreeView.getTree();
		// Any selection change recomputes whether Remove and Remove All are enabled.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				evaluateActions();
			}
		});
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		exprViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		exprColumn = exprViewerColumn.getColumn();
		exprColumn.setWidth(200);
		exprColumn.setText(Messages.LiveExpressionsView_expression);
		// Only the expression and value columns get editing support; the type and address columns
		// are read-only.
		exprViewerColumn.setEditingSupport(new ViewerEditingSupport(this, fTreeView, ColumnId.COLUMN_EXPRESSION));
		exprViewerColumn.setLabelProvider(new ViewerLabelProvider(this, ColumnId.COLUMN_EXPRESSION));
		TreeViewerColumn typeViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		typeColumn = typeViewerColumn.getColumn();
		typeColumn.setWidth(150);
		typeColumn.setText(Messages.LiveExpressionsView_type);
		typeViewerColumn.setLabelProvider(new ViewerLabelProvider(this, ColumnId.COLUMN_TYPE));
		TreeViewerColumn valueViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		valueColumn = valueViewerColumn.getColumn();
		valueColumn.setWidth(210);
		valueColumn.setText(Messages.LiveExpressionsView_value);
		valueViewerColumn.setLabelProvider(new ViewerLabelProvider(this, ColumnId.COLUMN_VALUE));
		valueViewerColumn.setEditingSupport(new ViewerEditingSupport(this, fTreeView, ColumnId.COLUMN_VALUE));
		TreeViewerColumn addressViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		addressColumn = addressViewerColumn.getColumn();
		addressColumn.setWidth(300);
		addressColumn.setText(Messages.LiveExpressionsView_address);
		addressViewerColumn.setLabelProvider(new ViewerLabelProvider(this, ColumnId.COLUMN_ADDRESS));

		fTreeView.setContentProvider(new LiveExpressionsContentProvider(this));
		// The tree input is the model's expression collection, which
		// LiveExpressionsContentProvider turns into rows.
		fTreeView.setInput(fExpressions.getExpressions());

		MenuManager menuMgr = new MenuManager();
		// The menu is emptied each time before it is shown, so fillContextMenu rebuilds it with
		// enablement that matches the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(fTreeView.getControl());
		fTreeView.getControl().setMenu(menu);
		// Registering the menu and selection provider exposes the tree's menu and selection to the
		// workbench.
		getSite().registerContextMenu(menuMgr, fTreeView);
		getSite().setSelectionProvider(fTreeView);

		fTreeView.getTree().addTreeListener(new TreeAdapter() {
			@Override
			public void treeExpanded(TreeEvent e) {
			}

			@Override
			public void treeCollapsed(TreeEvent e) {
				fTreeView.getVisibleExpandedElements();
			}
		});

		// The SWT delete character
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// removeAction is assigned in createActions, which runs later in this method but
				// before any key event can arrive.
				if (SWT.DEL == e.character) {
					// If there is a selection, remove it
					removeAction.run();
				}
			}
		});
		// The view starts in NO_DEBUG until a debug-context callback moves it to DEBUG or
		// DEBUG_LIVE.
		viewState = ViewState.NO_DEBUG;
		// createActions must run before evaluateActions, fillContextMenu or set_Start_Stop,
		// because they all dereference the action fields.
		this.createActions();
		super.createPartControl(parent);
	}

	/**
	 * Remove All is enabled only when the model holds more than one entry, so a size of 1 leaves
	 * it off. Remove is enabled only for a selected top-level Expression (null parent) with a
	 * non-null expression string.
	 */
	public void evaluateActions() {
		removeAllAction.setEnabled(fExpressions.getSize() > 1);
		removeAction.setEnabled(false); /* this is the default situation */
		// The cast relies on a TreeViewer always returning an ITreeSelection.
		ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
		if (selection != null) {
			Object element = selection.getFirstElement();
			if (element instanceof Expression) {
				Expression expr = (Expression) element;
				// If there is an expression and this expression can be removed then to remove action can be enabled.
				if (expr.getExpression() != null && expr.getParent() == null) {
					removeAction.setEnabled(true);
				}
			}
		}
	}

	/**
	 * 创建Peripheral表达式
	 * 
	 * @param Name
	 * @param fGdbExpression
	 */
	public void createPeripheral(String Name, String fGdbExpression) {

		// The name and GDB expression are wrapped in a peripheral object and handed to the model,
		// which owns it from then on; createPeripheralField does the same with a parent name.
		IPeripheralObj PerExpression = new PeripheralExpression(Name, fGdbExpression);
		fExpressions.createPeripheralExpression(PerExpression);
	}

	/**
	 * 创建Peripheral寄存器
	 * 
	 * @param fieldName
	 * @param parentName
	 * @param fGdbExpression
	 */
	public void createPeripheralField(String fieldName, String parentName, String fGdbExpression) {

		IPeripheralObj PerExpression = new PeripheralFieldExpression(fieldName, parentName, fGdbExpression);
		fExpressions.createPeripheralExpression(PerExpression);
	}

	/**
	 * 创建操作并添加到工具条
	 */
	private void createActions() {
		updataOnceAction = new UpdataOnceAction(this);
		startstopRefresh = new StartStopRefresh(this);
		removeAction = new RemoveAction(this);
		removeAllAction = new RemoveAllAction(this);
		addToGraphViewAction = new AddToGraphView(this);
		IActionBars bars = getViewSite().getActionBars();
		// 在toolBar上添加元素
		IToolBarManager toolbar = bars.getToolBarManager();

		// Toolbar order is Update Once, Start/Stop, Remove, Remove All; Add To Graph and the
		// number format menu appear only in the context menu.
		toolbar.add(updataOnceAction);
		toolbar.add(startstopRefresh);

		toolbar.add(removeAction);
		toolbar.add(removeAllAction);
		numberFormatMenu = new NumberFormatMenu(this);
	}

	/**
	 * 菜单按钮
	 * @param manager
	 */
	protected void fillContextMenu(IMenuManager manager) {
		// Remove, Remove All, number format and Add To Graph all start disabled and are enabled
		// only when the model has more than one entry and the first selected element is an
		// Expression. The number format menu needs a non-null expression string; Remove also needs
		// a top-level row; Add To Graph needs an expression that is in context and not complex.
		removeAction.setEnabled(false);
		removeAllAction.setEnabled(false);
		numberFormatMenu.setEnabled(false);
		addToGraphViewAction.setEnabled(false);
		int nrExpressions = fExpressions.getSize();
		if (nrExpressions > 1) {
			removeAllAction.setEnabled(true);
			ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
			if (selection != null) {
				Object element = selection.getFirstElement();
				if (element instanceof Expression) {
					Expression expr = (Expression) element;
					if (expr.getExpression() != null && expr.getParent() == null) {
						removeAction.setEnabled(true);
						numberFormatMenu.setEnabled(true);
						
					}
					if(expr.getExpression() != null )
						numberFormatMenu.setEnabled(true);
					if (expr.inContext() && !expr.isComplex())
						addToGraphViewAction.setEnabled(true);
				}
			}
		}
		// Every item is added on each showing in a fixed order, whether or not it is enabled;
		// Update Once and Start/Stop keep their own enablement.
		manager.add(addToGraphViewAction);
		manager.add(removeAction);
		manager.add(removeAllAction);
		manager.add(updataOnceAction);
		manager.add(startstopRefresh);
		manager.add(numberFormatMenu);
	}
	
	public void refreshTable() {
		// syncExec blocks the calling thread until the refresh and action update have finished on
		// the UI thread, so this can be called from any thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				fTreeView.refresh();
				evaluateActions();
			}
		});
	}
	
	/**
	 * Reapplies the Start/Stop button's own state through set_Start_Stop so that the model and the
	 * flag follow it.
	 */
	public void ifRefresh_by_tool_bar_action(){
		boolean EnableUpdate_btn = startstopRefresh.getisEnableRefresh();
		set_Start_Stop(EnableUpdate_btn);
	}

	/**
	 * Keeps the model's auto-update flag, datamodel_is_Updating and the Start/Stop button in
	 * agreement; every debug-state handler goes through here.
	 */
	public void set_Start_Stop(boolean enable){
		fExpressions.setAutoUpdate(enable);
		datamodel_is_Updating = enable;
		startstopRefresh.setRefreshStart(enable);
	}

	@Override
	public void handleResume(){
		set_Start_Stop(true);
	}
	
	@Override
	public void handleSuspend(){
		set_Start_Stop(false);
		// Auto-update is stopped before the base class handles the suspend.
		super.handleSuspend();
	}

	@Override
	public void handleUnsupportedContext() {
		// Leaving a supported context stops updates, clears the model, detaches the live service
		// and returns to NO_DEBUG before the table is redrawn.
		set_Start_Stop(false);
		fExpressions.reset();
		fExpressions.setLiveService(null);
		viewState = ViewState.NO_DEBUG;
		refreshTable();
		numberFormatMenu.setEnabled(false);
	}

	@Override
	public void handleDebugContext() {
		// The view starts as DEBUG and moves to DEBUG_LIVE only if the services tracker yields an
		// IGDBLiveDataService. Auto-update restarts only when the target is not suspended. Without
		// the service, the number format menu stays disabled and the model's service is cleared.
		viewState = ViewState.DEBUG;
		set_Start_Stop(false);
		fExpressions.reset();
		fExpressions.clearListenExpression();
		numberFormatMenu.setEnabled(false);
		DsfServicesTracker tracker = getContextManager().getServicesTracker();
		IGDBLiveDataService liveService = tracker.getService(IGDBLiveDataService.class);
		if (liveService != null) {
			fExpressions.setLiveService(liveService);
			viewState = ViewState.DEBUG_LIVE;
			numberFormatMenu.setEnabled(true);
			if(!getContextManager().targetSuspended())
				set_Start_Stop(true);
		} else {
			fExpressions.setLiveService(null);
		}
		refreshTable();
	}

	@Override
	protected void updateData() {
		// refreshOnce also calls this on the UI thread just before refreshing the tree.
		fExpressions.ParallelUpdate(true);
	}

	public ITreeSelection getSelection() {
		return (ITreeSelection) fTreeView.getSelection();
	}

	public TreeViewer getViewer() {
		return fTreeView;
	}

	public LiveExpressions getDataModel() {
		return fExpressions;
	}

	public ViewState getViewState() {
		return viewState;
	}

	/**
	 * 释放资源
	 */
	@Override
	public void dispose() {

		// The model is disposed first, then its OSGi service is withdrawn, then images held for
		// this bundle are released.
		fExpressions.dispose();
		liveExpressionRegistration.unregister();
		// Clean up all images.
		SWTResourceManager.dispose(Activator.getDefault().getBundle());
		super.dispose();
	}

	/**
	 * 单次更新内容
	 */
	public void refreshOnce() {
		// asyncExec returns at once; the data update and the tree refresh run later on the UI
		// thread, in that order.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateData();
				fTreeView.refresh();
			}
		});
	}

	/**
	 * 更新表达式
	 */
	@Override
	public void expressionUpdate(Expression expr) {
		// A null expression redraws the whole tree; otherwise only that element's labels are
		// updated, with a null property list.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (expr != null)
					fTreeView.update(expr, null);
				else
					fTreeView.refresh();
			}
		});
	}

}
