/*
 * Stand-in for PDT's list field adapter: told of the list's buttons, selection and double clicks.
 */
package org.eclipse.php.internal.ui.wizards.fields;

public interface IListAdapter {

	void customButtonPressed(ListDialogField field, int index);

	void selectionChanged(ListDialogField field);

	void doubleClicked(ListDialogField field);
}
