/*
 * Stand-in for WTP's SSE UI image helper: image descriptors for the icons this stand-in
 * bundle ships under the same paths as the real plug-in.
 */
package org.eclipse.wst.sse.ui.internal.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.php.internal.core.PHPCorePlugin;

public class EditorPluginImageHelper {

	private static final EditorPluginImageHelper instance = new EditorPluginImageHelper();

	private final Map<String, ImageDescriptor> descriptors = new HashMap<String, ImageDescriptor>();

	public static EditorPluginImageHelper getInstance() {
		return instance;
	}

	public synchronized ImageDescriptor getImageDescriptor(String resource) {
		ImageDescriptor descriptor = descriptors.get(resource);
		if (descriptor == null) {
			descriptor = ImageDescriptor.createFromURL(PHPCorePlugin.class.getResource("/" + resource)); //$NON-NLS-1$
			descriptors.put(resource, descriptor);
		}
		return descriptor;
	}
}
