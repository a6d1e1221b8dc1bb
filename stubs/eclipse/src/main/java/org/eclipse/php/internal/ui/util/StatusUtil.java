/*
 * Stand-in for PDT's StatusUtil: shows a status in a dialog page's message line.
 */
package org.eclipse.php.internal.ui.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;

public class StatusUtil {

	public static void applyToStatusLine(DialogPage page, IStatus status) {
		String message = status.getMessage();
		// Empty messages reach setMessage unchanged, whereas PDT turns them into null first.
		switch (status.getSeverity()) {
		case IStatus.OK:
			page.setMessage(message, IMessageProvider.NONE);
			page.setErrorMessage(null);
			break;
		case IStatus.WARNING:
			page.setMessage(message, IMessageProvider.WARNING);
			page.setErrorMessage(null);
			break;
		case IStatus.INFO:
			page.setMessage(message, IMessageProvider.INFORMATION);
			page.setErrorMessage(null);
			break;
		default:
			page.setMessage(null);
			page.setErrorMessage(message.length() == 0 ? null : message);
		}
	}
}
