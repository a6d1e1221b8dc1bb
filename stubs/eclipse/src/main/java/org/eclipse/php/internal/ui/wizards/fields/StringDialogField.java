/*
 * Stand-in for PDT's text field. Its text stays readable after the dialog has closed.
 */
package org.eclipse.php.internal.ui.wizards.fields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class StringDialogField extends DialogField {

	private String text = ""; //$NON-NLS-1$
	private Text textControl;

	public int getNumberOfControls() {
		return 2;
	}

	public Control[] doFillIntoGrid(Composite parent, int nColumns) {
		Label label = getLabelControl(parent);
		label.setLayoutData(new GridData(GridData.BEGINNING));
		Text text = getTextControl(parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = nColumns - 1;
		text.setLayoutData(gd);
		return new Control[] { label, text };
	}

	public Text getTextControl(Composite parent) {
		if (textControl == null) {
			textControl = new Text(parent, getTextStyle());
			textControl.setFont(parent.getFont());
			textControl.setText(text);
			textControl.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					text = textControl.getText();
					dialogFieldChanged();
				}
			});
		}
		return textControl;
	}

	protected int getTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}

	public String getText() {
		return text;
	}

	/**
	 * Only focuses the field, whereas PDT's also selects all its text.
	 */
	public boolean setFocus() {
		if (isOkToUse(textControl)) {
			textControl.setFocus();
		}
		return true;
	}
}
