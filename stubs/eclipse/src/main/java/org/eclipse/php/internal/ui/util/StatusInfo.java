/*
 * Stand-in for PDT's StatusInfo: a status whose severity and message a dialog sets.
 */
package org.eclipse.php.internal.ui.util;

import org.eclipse.core.runtime.IStatus;

public class StatusInfo implements IStatus {

	private static final IStatus[] NO_CHILDREN = new IStatus[0];

	private int severity;
	private String message;

	public StatusInfo() {
		this(OK, null);
	}

	public StatusInfo(int severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	/**
	 * Null is taken here, unlike PDT, which asserts that the message is not null.
	 */
	public void setError(String errorMessage) {
		severity = ERROR;
		message = errorMessage;
	}

	public IStatus[] getChildren() {
		return NO_CHILDREN;
	}

	public int getCode() {
		return severity;
	}

	public Throwable getException() {
		return null;
	}

	public String getMessage() {
		return message == null ? "" : message; //$NON-NLS-1$
	}

	public String getPlugin() {
		return "org.eclipse.php.ui"; //$NON-NLS-1$
	}

	public int getSeverity() {
		return severity;
	}

	public boolean isMultiStatus() {
		return false;
	}

	public boolean isOK() {
		return severity == OK;
	}

	public boolean matches(int severityMask) {
		return (severity & severityMask) != 0;
	}
}
