/*
 * Stand-in for PDT's PHP core plug-in (org.eclipse.php.core), which no registry serves:
 * a plain plug-in whose preferences hold PHP core's settings.
 */
package org.eclipse.php.internal.core;

import org.eclipse.core.runtime.Plugin;

public class PHPCorePlugin extends Plugin {

	private static PHPCorePlugin plugin;

	public PHPCorePlugin() {
		plugin = this;
	}

	public static PHPCorePlugin getDefault() {
		return plugin;
	}
}
