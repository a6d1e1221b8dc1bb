/*
 * Stand-in for PDT's dialog field listener.
 */
package org.eclipse.php.internal.ui.wizards.fields;

public interface IDialogFieldListener {

	void dialogFieldChanged(DialogField field);
}
