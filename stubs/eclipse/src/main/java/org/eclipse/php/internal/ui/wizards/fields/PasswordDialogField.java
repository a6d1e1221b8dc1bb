/*
 * Stand-in for PDT's password field: a text field that hides what is typed.
 */
package org.eclipse.php.internal.ui.wizards.fields;

import org.eclipse.swt.SWT;

public class PasswordDialogField extends StringDialogField {

	protected int getTextStyle() {
		return super.getTextStyle() | SWT.PASSWORD;
	}
}
