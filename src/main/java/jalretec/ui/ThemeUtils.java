package jalretec.ui;

import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ThemeUtils {

	/**
	 * @return whether the workbench shows a dark theme: the active theme's id, or else a dark widget background
	 */
	public static boolean isDarkTheme() {
		IThemeEngine engine = PlatformUI.getWorkbench().getService(IThemeEngine.class);
		ITheme theme = engine == null ? null : engine.getActiveTheme();
		if (theme != null) {
			return theme.getId().contains("dark"); //$NON-NLS-1$
		}
		RGB background = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
		return (background.red + background.green + background.blue) / 3 < 128;
	}
}
