/*
 * Stand-in for the base plug-in class of the maker's core plug-in (com.weldevex.php.ui.core).
 * Its licence check, isGalleryLoaded(), always refuses: no licence can be had here.
 */
package com.weldevex.php.ui.core.plugins;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class BasePlugin extends AbstractUIPlugin {

	public abstract String getPluginId();

	public String getProductId() {
		return getPluginId();
	}

	public boolean isGalleryLoaded() {
		return false;
	}
}
