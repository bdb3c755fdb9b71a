package resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Loads the images under icons/ of a bundle once and keeps them until the bundle's images are disposed.
 */
public class SWTResourceManager {
	private static final String ICONS_FOLDER = "icons/"; //$NON-NLS-1$
	private static final Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param bundle the bundle holding the image
	 * @param path the image's path below icons/
	 * @return the image, or null when the bundle does not hold it
	 */
	public static synchronized Image getImage(Bundle bundle, String path) {
		String key = bundle.getSymbolicName() + "/" + path; //$NON-NLS-1$
		Image image = images.get(key);
		if (image == null) {
			URL url = FileLocator.find(bundle, new Path(ICONS_FOLDER + path), null);
			if (url == null) {
				return null;
			}
			image = ImageDescriptor.createFromURL(url).createImage();
			images.put(key, image);
		}
		return image;
	}

	/**
	 * Disposes the images loaded from the bundle.
	 */
	public static synchronized void dispose(Bundle bundle) {
		String prefix = bundle.getSymbolicName() + "/"; //$NON-NLS-1$
		for (Iterator<Map.Entry<String, Image>> it = images.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Image> entry = it.next();
			if (entry.getKey().startsWith(prefix)) {
				entry.getValue().dispose();
				it.remove();
			}
		}
	}
}
