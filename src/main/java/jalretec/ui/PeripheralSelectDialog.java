/*
 * Provides a modal dialog that lists the current chip's peripherals as a tree with their fields as
 * children. A text box narrows the tree by case-insensitive prefix. Typing is debounced: each
 * keystroke cancels the pending task and schedules a new one 300 ms later on a one-thread
 * executor. That task hands the work back to the UI thread, where the filter rebuilds the shared
 * set of matched names and the tree is refreshed and expanded. The tree selection is copied into a
 * list the caller reads after open returns. The caller must then call dispose to stop the executor
 * and free the images and colours.
 */
package jalretec.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

import jalretec.Object.Field;
import jalretec.Object.IGdbObject;
import jalretec.Object.Peripheral;
import jalretec.Object.Peripherals;
import jalretec.Object.JalreTecManager;

public class PeripheralSelectDialog extends Dialog {

	private String result;
	private Text userText;
	private TreeViewer viewer;
	private PeripheralFilter filter;
	private JalreTecManager peripheralsManager;
	private List<IGdbObject> selectedGdbObjects;
	/**
	 * Custom button ids, distinct from OK_ID and CANCEL_ID, so buttonPressed can tell them apart
	 * and the base dialog does not close on them.
	 */
	private final int button_collapseAll_id = 65536;
	private final int button_expandAll_id = 65537;

	private Image peripheralImage;
	private Image fieldImage;

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	/**
	 * Names, not objects, of every peripheral and field that matched the last search. It is read
	 * by the filter and by the background colour of each row.
	 */
	private final HashSet<String> matchedNames = new HashSet<>();
	private ScheduledFuture<?> scheduledFuture = null;

	/**
	 * Peripherals shown only because one of their fields matched. After filtering they are
	 * expanded so the matching field is visible.
	 */
	HashSet<Object> matchingPeripheral = new HashSet<Object>();

	private Color matchColorLight = new Color(Display.getDefault(), 255, 255, 200);
	private Color matchColorDark = new Color(Display.getDefault(), 100, 100, 100);
	private Boolean isDarkTheme = ThemeUtils.isDarkTheme();
	/**
	 * The theme is checked once, when the dialog is built, so a theme change while it is open
	 * keeps the earlier colour.
	 */
	private Color matchColor = isDarkTheme ? matchColorDark : matchColorLight;

	private List<Object> matchFields = new ArrayList<>();

	/**
	 * Create the dialog.
	 */
	public PeripheralSelectDialog(Shell parentShell) {
		super(parentShell);
		Bundle bundle = Platform.getBundle("QXLiveView");
		// Images are created here, once per dialog, and must be released by dispose.
		peripheralImage = ImageDescriptor.createFromURL(
				FileLocator.find(bundle, new Path("icons/peripherals/peripheral.png"), null)).createImage();
		fieldImage = ImageDescriptor.createFromURL(
				FileLocator.find(bundle, new Path("icons/peripherals/register_obj.png"), null)).createImage();
		peripheralsManager = JalreTecManager.getDefault();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 750);
	}

	public class PeripheralFilter extends ViewerFilter {

		private Pattern searchPattern;

		public void setSearchText(String s) {
			// The pattern is used with matches(), which spans the whole name, so the \b sits at
			// the name's start and the search acts as a prefix test. For example, "gp" matches
			// "GPIOA" but not "RCC_GPIO". An empty search matches every name that begins with a
			// letter, digit or underscore.
			this.searchPattern = Pattern.compile("(?i)\\b" + Pattern.quote(s) + ".*");
			findMatches();
		}

		private void findMatches() {
			matchedNames.clear();
			Peripherals p = peripheralsManager.getCurrentPeripherals();
			if (p == null) {
				return;
			}
			for (Peripheral peripheral : p.getPeripherals()) {
				boolean anyMatch = searchPattern.matcher(peripheral.getName()).matches();

				if (anyMatch) {
					matchedNames.add(peripheral.getName());
				}

				// a matching child keeps its peripheral visible and marks it for expansion
				for (Object childObject : peripheral.getChildren()) {
					// Assumes every child of a peripheral is an IGdbObject; any other child type
					// throws ClassCastException here.
					IGdbObject child = (IGdbObject) childObject;
					if (this.searchPattern.matcher(child.getName()).matches()) {
						// A peripheral that already matched by its own name is not queued for
						// expansion.
						if (!anyMatch) {
							matchedNames.add(peripheral.getName());
							matchingPeripheral.add(peripheral);
						}
						matchedNames.add(child.getName());
					}
				}
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof Peripheral) {
				return matchedNames.contains(((Peripheral) element).getName());
			}
			// Fields are always kept, so a visible peripheral shows all its fields, not only those
			// that matched. The matching ones are picked out by the background colour.
			if (element instanceof Field) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginRight = 5;
		gridLayout.marginLeft = 10;
		container.setLayout(gridLayout);
		{
			Label userLabel = new Label(container, SWT.NONE);
			userLabel.setText("Type filter for Peripherals");
			this.userText = new Text(container, SWT.BORDER);
			final GridData userTextGridData = new GridData();
			userTextGridData.grabExcessHorizontalSpace = true;
			userTextGridData.horizontalAlignment = GridData.FILL;
			this.userText.setToolTipText("type filter text for peripherals");
			this.userText.setMessage("type filter text for peripherals");
			this.userText.setLayoutData(userTextGridData);
			this.viewer = new TreeViewer(container);
			this.viewer.setContentProvider(new ITreeContentProvider() {
				@Override
				public Object[] getElements(Object inputElement) {
					// The viewer input is the list of root peripherals. It is null when the
					// manager has no current peripherals.
					return ((List<Peripheral>) inputElement).toArray();
				}

				@Override
				public Object[] getChildren(Object parentElement) {
					if (parentElement instanceof Peripheral) {
						Peripheral peripheral = (Peripheral) parentElement;
						return peripheral.getChildren();
					}
					// Only peripherals have children in this tree. hasChildren defers to the
					// object itself.
					return null;
				}

				@Override
				public Object getParent(Object element) {
					if (element instanceof Field) {
						Field field = (Field) element;
						return field.getParent();
					}
					return null;
				}

				@Override
				public boolean hasChildren(Object element) {
					if (element instanceof IGdbObject) {
						IGdbObject gdbObject = (IGdbObject) element;
						return gdbObject.hasChildren();
					}
					return false;
				}

			});
			this.viewer.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					if (element instanceof Peripheral) {
						Peripheral peripheral = (Peripheral) element;
						return peripheral.getName();
					}
					if (element instanceof Field) {
						Field field = (Field) element;
						return field.getName();
					}
					return "";
				}

				@Override
				public Image getImage(Object element) {
					if (element instanceof Peripheral) {
						return peripheralImage;
					}
					if (element instanceof Field) {
						return fieldImage;
					}
					return null;
				}

				@Override
				public Color getBackground(Object element) {
					String name = "";
					if (element instanceof Peripheral) {
						return null;
					} else if (element instanceof Field) {
						Field field = (Field) element;
						name = field.getName();
					}
					// The non-empty text check is needed because the initial empty search fills
					// matchedNames with nearly every name. Without it, almost every field would be
					// highlighted before any typing.
					if (matchedNames.contains(name) && userText != null && userText.getText().length() != 0) {
						return matchColor;
					}
					return null;

				}

			});
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					// Overwritten on every selection change, so it holds whatever was selected
					// last. It stays null if nothing is ever selected.
					selectedGdbObjects = selection.toList();
				}

			});
			Peripherals p = peripheralsManager.getCurrentPeripherals();
			List<Peripheral> roots = null;
			if (p != null) {
				roots = p.getPeripherals();
			}
			this.viewer.setInput(roots);
			final GridData purposeTableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			this.viewer.getTree().setLayoutData(purposeTableGridData);
			filter = new PeripheralFilter();
			this.viewer.addFilter(filter);
			// Running the empty search before the first refresh fills matchedNames. Without it the
			// filter would hide every peripheral until the user typed.
			filter.setSearchText("");
			viewer.refresh();
		}
		this.userText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				matchFields.clear();
				String matchText = userText.getText();
				// Clearing the text resets the tree at once, with no delay.
				if (matchText.length() == 0) {
					viewer.collapseAll();
					filter.setSearchText(matchText);
					viewer.refresh();
				}
				if (scheduledFuture != null) {
					// cancel(false) drops a task that has not started yet but does not interrupt
					// one already running.
					scheduledFuture.cancel(false);
				}
				// delay filtering until typing pauses
				if (matchText.length() != 0) {
					// Example: typing "u", "a", "r" less than 300 ms apart cancels the first two
					// tasks, so filtering runs once, 300 ms after "r".
					scheduledFuture = executor.schedule(filterTask, 300, TimeUnit.MILLISECONDS);
				}
			}
		});
		// Called last, so this tooltip replaces the fixed one set on the text box above.
		updateText();
		return container;
	}

	private final Runnable filterTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The task runs on the executor thread, so any widget access is posted to the UI
				// thread.
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						// the dialog may have closed since the filtering was scheduled
						if (userText.isDisposed()) {
							return;
						}
						// The text is read again here rather than captured at scheduling time, so
						// the filter uses what is in the box when the task runs.
						final String matchText = userText.getText();
						if (matchText.length() > 0) {
							// Cleared before setSearchText so that only peripherals matching this
							// search are expanded.
							matchingPeripheral.clear();
							viewer.collapseAll();
							filter.setSearchText(matchText);
							viewer.refresh();
							for (Object node : matchingPeripheral) {
								// Level 2 opens the peripheral itself, exposing its fields.
								viewer.expandToLevel(node, 2);
							}
						}
					}
				});
			} catch (Exception e) {
				// Exceptions from posting to the display are printed, not thrown, so the executor
				// thread keeps running.
				e.printStackTrace();
			}
		}
	};

	private void updateText() {
		String chipName = peripheralsManager.getCurrentChipName();
		if (chipName == null || chipName.isEmpty()) {
			chipName = "Defualt";
		}
		userText.setToolTipText("Current Chip is : " + chipName);
	}

	public void dispose() {
		// shutdownNow cancels any pending filter task, so nothing touches the tree after the
		// dialog is gone.
		executor.shutdownNow();
		peripheralImage.dispose();
		fieldImage.dispose();
		matchColorLight.dispose();
		matchColorDark.dispose();
	}

	public List<IGdbObject> getSelectedGdbObjects() {
		return selectedGdbObjects;
	}

	public String getName() {
		return this.result;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, button_collapseAll_id, "CollapseAll", false);
		createButton(parent, button_expandAll_id, "ExpandAll", false);
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == button_collapseAll_id) {
			viewer.collapseAll();
		} else if (buttonId == button_expandAll_id) {
			viewer.expandAll();
		}
		// The base class handles only OK and Cancel, so for the two custom ids this call has no
		// effect and the dialog stays open.
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// The filter text is saved before super.okPressed closes the dialog and disposes the text
		// widget, and getName returns it later.
		this.result = userText.getText();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}
}
