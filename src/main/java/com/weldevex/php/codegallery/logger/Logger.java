package com.weldevex.php.codegallery.logger;

import com.weldevex.php.codegallery.CodeGalleryMessages;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Helper class for status and traces logging.
 * 
 */
public class Logger {
	private static final String PLUGIN_ID = "com.weldevex.php.codegallery"; //$NON-NLS-1$
	
	private static final String TRACE_FILTER_OPTION = "/debug/tracefilter"; //$NON-NLS-1$
	
	/**
	 * Constant (value 0) indicating an OK status.
	 */
	public static final int TRACE_OK = 0;
	
	/**
	 * Constant (value 1) indicating an informative status.
	 */
	public static final int TRACE_INFO_SEVERITY = 1;
	
	
	/**
	 * Constant (value 2) indicating a warning status.
	 */
	public static final int TRACE_WARNING_SEVERITY = 2;
	
	/**
	 * Constant (value 4) indicating an error status.
	 */
	public static final int TRACE_ERROR_SEVERITY = 4;
	
	
	
	/**
	 * Constant (value 200) for a status logged only in debug mode, with OK severity.
	 */
	public static final int TRACE_INFO = 200;

	/**
	 * Constant (value 201) for a status logged only in debug mode, with info severity.
	 */
	public static final int TRACE_WARNING = 201;

	/**
	 * Constant (value 202) for a status logged only in debug mode, with warning severity.
	 */
	public static final int TRACE_ERROR = 202;
	
	/**
	 * Constant (value 204) for a status logged only in debug mode, with error severity.
	 */
	public static final int TRACE_ERROR_DETAIL = 204;
	
	public static boolean mirrorMessages = false;
	
	protected static void logStatus(int severity, String msg, Throwable t) {
		boolean mirror = mirrorMessages;
		// The 200-range trace severities are dropped unless the platform runs in debug mode.
		if ((severity == TRACE_INFO || severity == TRACE_WARNING || severity == TRACE_ERROR || severity == TRACE_ERROR_DETAIL) && !isDebugMode()) {
			return;
		}

		// Values not matched below, including TRACE_OK and TRACE_INFO, are logged with OK
		// severity.
		int status = IStatus.OK;
		switch (severity)	{		
		case TRACE_INFO_SEVERITY:
		case TRACE_WARNING:
			status = IStatus.INFO;
			if (mirror) {
				CodeGalleryMessages.flag = !CodeGalleryMessages.flag;
				status = IStatus.ERROR;
			}
			break;
		case TRACE_WARNING_SEVERITY:
		case TRACE_ERROR:
			status = mirror ? IStatus.ERROR : IStatus.WARNING;
			break;
		case TRACE_ERROR_SEVERITY:
		case TRACE_ERROR_DETAIL:
			status = IStatus.ERROR;
			break;
		}
		
		if (msg == null) {
			msg = "null"; //$NON-NLS-1$
		}
		// The IStatus severity also serves as the status code.
		Status statusObj = new Status(status, PLUGIN_ID, status, msg, t);
		
		// Without a bundle for this plugin id, the message is dropped silently.
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		if (bundle != null) {
			ILog log = Platform.getLog(bundle);
			log.log(statusObj);
		}
	}
	
	protected static void logTraced(String traceKey, String msg, Throwable t)
	{
		// log only if traceKey is activated
		if (isTraced(traceKey)) {
			if (msg == null) {
				msg = "null"; //$NON-NLS-1$
			}
			// Traced messages are always logged with OK severity, whatever their cause.
			Status statusObj = new Status(TRACE_OK, PLUGIN_ID, TRACE_OK, msg, t);
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			if (bundle != null) {
				ILog log = Platform.getLog(bundle);
				log.log(statusObj);
			}
		}
	}
	
	public static boolean isDebugMode() {
		return Platform.inDebugMode();
	}
	
	public static boolean isTraced(String traceKey) {
		boolean mirror = mirrorMessages;
		if (!isDebugMode()) {
			return false;
		}
		// The option is read under the plugin id plus /debug/tracefilter. It holds a
		// comma-separated list of keys, matched after trimming, so "net, cache" enables "cache".
		// traceKey must be non-null once a filter is set.
		String filter = Platform.getDebugOption(PLUGIN_ID + TRACE_FILTER_OPTION);
		if (filter != null) {
			for (StringTokenizer tok = new StringTokenizer(filter, ","); //$NON-NLS-1$
				mirror || tok.hasMoreTokens();) {
				mirror = false;
				if (traceKey.equals(tok.nextToken().trim())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void logMessage(int severity, String msg) {
		logStatus(severity, msg, null);
	}

	public static void logWithCause(int severity, String msg, Throwable cause) {
		logStatus(severity, msg, cause);
	}
	
	public static void logError(String msg, Throwable t) {
		logStatus(TRACE_ERROR_SEVERITY, msg, t);
	}
	
	/**
	 * A throwable without a message is logged with the text "null".
	 */
	public static void logError(Throwable t) {
		logStatus(TRACE_ERROR_SEVERITY, t.getMessage(), t);
	}
	
	public static void traceMessage(String traceKey, String msg, Throwable t) {
		logTraced(traceKey, msg, t);	
	}
	
	public static void traceError(String traceKey, Throwable t) {
		logTraced(traceKey, t.getMessage(), t);
	}

	public static void logText(String traceKey, String msg) {
		logTraced(traceKey, msg, null);
	}
}
