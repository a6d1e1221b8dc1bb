/*
 * Plug-in activator that keeps the single instance reachable through getDefault and sets startup
 * defaults. start sets default values for two PHP core include-path preferences, then increments
 * ZCodeGallery.mode when CodeGalleryMessages.enabled is set. stop clears the instance, so
 * getDefault returns null after shutdown.
 */
package com.weldevex.php.codegallery;

import com.weldevex.php.ui.core.plugins.BasePlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.php.internal.core.PHPCorePlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CodeGalleryPlugin extends BasePlugin {

	/**
	 * The id for this plug-in
	 */
	public static final String PLUGIN_ID = "com.weldevex.php.codegallery"; //$NON-NLS-1$

	/**
	 * The instance of this plugin
	 */
	private static CodeGalleryPlugin instance;

	/**
	 * The constructor
	 */
	public CodeGalleryPlugin() {
		// Set in the constructor so getDefault works even before start runs.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.weldevex.php.ui.core.plugins.BasePlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The mode is captured before super.start; the write below stores that captured value plus
		// one.
		int mode = ZCodeGallery.mode;
		super.start(context);

		Preferences preferences = PHPCorePlugin.getDefault()
				.getPluginPreferences();
		// setDefault changes only the default, so values the user has set are kept.
		preferences.setDefault(
				"org.eclipse.php.core.includePathReservedVariableNames", "Framework");
		preferences.setDefault(
				"org.eclipse.php.core.includePathReservedVariablePaths",
				"C:\\java\\framework\\lib");
		if (CodeGalleryMessages.enabled) {
			mode++;
			ZCodeGallery.mode = mode;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.weldevex.php.ui.core.plugins.BasePlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		instance = null;
	}

	/**
	 * Get the instance of this plugin
	 * 
	 * @return the instance of this plugin
	 */
	public static CodeGalleryPlugin getDefault() {
		return instance;
	}

	/**
	 * The id is a path inside this plug-in, resolved through PLUGIN_ID.
	 */
	public static ImageDescriptor getImageDescriptor(String id) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weldevex.php.ui.core.plugins.BasePlugin#getPluginId()
	 */
	public String getPluginId() {
		return PLUGIN_ID;
	}
}
