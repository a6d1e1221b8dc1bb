/*
 * Stand-in for PDT's UI logger: writes into the platform log.
 */
package org.eclipse.php.internal.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.php.internal.core.PHPCorePlugin;

public class Logger {

	private static final String PLUGIN_ID = "org.eclipse.php.ui"; //$NON-NLS-1$

	public static void log(int severity, String message) {
		ILog.of(PHPCorePlugin.class).log(new Status(severity, PLUGIN_ID, message));
	}

	public static void logException(String message, Throwable e) {
		ILog.of(PHPCorePlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}

	public static void logException(Throwable e) {
		logException(e.getMessage(), e);
	}
}
