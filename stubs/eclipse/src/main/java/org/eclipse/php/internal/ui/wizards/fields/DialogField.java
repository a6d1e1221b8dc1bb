/*
 * Stand-in for PDT's dialog field: a labelled control laid out in a grid.
 */
package org.eclipse.php.internal.ui.wizards.fields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class DialogField {

	private Label label;
	private String labelText = ""; //$NON-NLS-1$
	private IDialogFieldListener listener;

	public void setLabelText(String text) {
		// Only the stored text changes, so a label already created keeps its old text, whereas
		// PDT's field also sets the text on a live label.
		labelText = text;
	}

	public void setDialogFieldListener(IDialogFieldListener listener) {
		this.listener = listener;
	}

	public void dialogFieldChanged() {
		if (listener != null) {
			listener.dialogFieldChanged(this);
		}
	}

	public int getNumberOfControls() {
		return 1;
	}

	public Control[] doFillIntoGrid(Composite parent, int nColumns) {
		Label label = getLabelControl(parent);
		GridData gd = new GridData(GridData.BEGINNING);
		gd.horizontalSpan = nColumns;
		label.setLayoutData(gd);
		return new Control[] { label };
	}

	public Label getLabelControl(Composite parent) {
		if (label == null) {
			label = new Label(parent, SWT.LEFT);
			label.setFont(parent.getFont());
			label.setText(labelText);
		}
		return label;
	}

	public boolean setFocus() {
		return false;
	}

	public void postSetFocusOnDialogField(Display display) {
		display.asyncExec(new Runnable() {
			public void run() {
				setFocus();
			}
		});
	}

	protected static boolean isOkToUse(Control control) {
		return control != null && !control.isDisposed();
	}
}
